/*
 * A writable, resizable Int array that can also be filled with a single value.
 */
package kd.bos.olapServer.collections

interface IMutableArrayInt : IImmutableArrayInt{

    operator fun set(index : Int, value : Int)

    fun resize(newSize: Int)

    fun fill(value: Int)
}
