package kd.bos.olapServer.collections

interface IImmutableList<out E : Any> {

    /**
     * May return null for an index with no element.
     */
    fun get(index : Int) : E?

    val count : Int
}
