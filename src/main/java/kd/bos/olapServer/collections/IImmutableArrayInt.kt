/*
 * A read-only view of an array of primitive Ints, with index access and a length.
 */
package kd.bos.olapServer.collections

interface IImmutableArrayInt {

    operator fun get(index : Int) : Int

    val length : Int
}
