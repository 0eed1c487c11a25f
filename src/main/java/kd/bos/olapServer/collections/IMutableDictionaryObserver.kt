package kd.bos.olapServer.collections

interface IMutableDictionaryObserver<TKey : Any,TValue : Any> {

    /**
     * addIndex and updateIndex are the entry positions inside the dictionary.
     */
    fun onAdded(addIndex : Int, key : TKey, value : TValue)

    fun onUpdated(updateIndex : Int, key : TKey, value : TValue)
}
