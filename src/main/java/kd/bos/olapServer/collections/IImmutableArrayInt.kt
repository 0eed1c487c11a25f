package kd.bos.olapServer.collections

interface IImmutableArrayInt {

    /**
     * Element at index; length bounds valid indices.
     */
    fun get(index : Int) : Int

    val length : Int
}
