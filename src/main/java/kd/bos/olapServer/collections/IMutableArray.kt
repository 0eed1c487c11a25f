package kd.bos.olapServer.collections

interface IMutableArray<E : Any> : IImmutableArray<E>{

    operator fun set(index : Int, value : E)

    /**
     * resize changes length; set writes within it.
     */
    fun resize(newSize : Int)
}
