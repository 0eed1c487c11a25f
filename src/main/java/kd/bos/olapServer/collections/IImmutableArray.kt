package kd.bos.olapServer.collections

interface IImmutableArray<E : Any> {

    /**
     * Returns null where no element is present at the index.
     */
    fun get(index : Int) : E?

    val length : Int
}
