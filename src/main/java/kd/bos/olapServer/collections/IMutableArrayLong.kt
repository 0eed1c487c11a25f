/*
 * A writable, resizable extension of the read-only Long array.
 */
package kd.bos.olapServer.collections

interface IMutableArrayLong : IImmutableArrayLong  {
    operator fun set(index : Int, value : Long)

    fun resize(newSize : Int)
}
