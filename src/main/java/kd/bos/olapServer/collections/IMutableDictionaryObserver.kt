/*
 * Receives the index, key and value of an entry that was added or updated.
 */
package kd.bos.olapServer.collections

interface IMutableDictionaryObserver<TKey, TValue> {

    fun onAdded(addIndex : Int, key : TKey, value : TValue)

    fun onUpdated(updateIndex : Int, key : TKey, value : TValue)
}
