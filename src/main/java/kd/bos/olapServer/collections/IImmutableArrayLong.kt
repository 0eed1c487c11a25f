package kd.bos.olapServer.collections

interface IImmutableArrayLong {

    /**
     * Element at index; length bounds valid indices.
     */
    fun get(index : Int) : Long

    val length : Int
}
