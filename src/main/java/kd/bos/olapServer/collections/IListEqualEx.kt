package kd.bos.olapServer.collections

interface IListEqualEx<E : Any>{
    /**
     * Compares the stored element at index to value without returning it.
     */
    fun isValueAtIndex(index : Int, value : E): Boolean
}
