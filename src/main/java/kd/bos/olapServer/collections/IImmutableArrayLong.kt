/*
 * A read-only view of an array of primitive Longs, with index access and a length.
 */
package kd.bos.olapServer.collections

interface IImmutableArrayLong {

    operator fun get(index : Int) : Long

    val length : Int
}
