/*
 * A writable, resizable extension of the read-only array of nullable elements.
 */
package kd.bos.olapServer.collections

interface IMutableArray<E> : IImmutableArray<E>{

    operator fun set(index : Int, value : E)

    fun resize(newSize : Int)
}
