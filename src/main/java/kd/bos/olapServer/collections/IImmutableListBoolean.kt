/*
 * A read-only list of primitive Booleans with index access and an element count.
 */
package kd.bos.olapServer.collections

interface IImmutableListBoolean {

    operator fun get(index : Int) : Boolean

    val count : Int
}
