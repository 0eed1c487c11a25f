/*
 * Pairs an index map of keys with a parallel value list, so the position a key gets in the map is
 * also the position of its value. Writes go through the map first, then append or overwrite in the
 * list, and the observer is told afterwards.
 */
package kd.bos.olapServer.collections

open class MutableDictionary<TMap: IMutableIndexMap<K>, TList: IMutableCanSetList<E>, K, E>(
        indexMap: TMap,
        valueList: TList
) : ImmutableDictionary<TMap, TList, K, E>(indexMap, valueList), IMutableDictionary<K, E>, IDataContainer {
    /**
     * Returns the raw map result: a non-negative existing index, a negative encoded new index, or
     * Int.MIN_VALUE.
     */
    override fun addOrUpdate(key: K, value: E, strategy: IAddOrUpdateStrategy<E>?, dataObserver: IMutableDictionaryObserver<K, E>?): Int {
        val index = indexMap.getOrAdd(key, strategy)
        if (index < 0) {
            // Int.MIN_VALUE means the strategy refused the add, so nothing is stored and no
            // observer call is made.
            if (index != Int.MIN_VALUE) {
                val addIndex = valueList.add(value)
                dataObserver?.onAdded(addIndex, key, value)
                // The value list must stay aligned with the map; index -5 means new entry 4, so
                // add must return 4.
                require(addIndex == -index - 1)
            }
        }
        else {
            // A strategy that supports it merges the stored value with the incoming one instead of
            // replacing it.
            var modifiedValue = if (strategy != null && strategy.supportModifiedValue)
                strategy.modifiedValue(valueList[index], value)
            else
                value

            valueList[index] = modifiedValue
            dataObserver?.onUpdated(index, key, modifiedValue)
        }
        return index
    }

    override fun force() {
        (indexMap as? IDataContainer)?.force()
        (valueList as? IDataContainer)?.force()
    }
}
