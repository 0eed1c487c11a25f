package kd.bos.olapServer.collections

interface IMutableList<E : Any> : IImmutableList<E> {
    /**
     * Appends and returns the new element's index.
     */
    fun add(value: E): Int
}
