/*
 * A hash set of keys built on AbstractMutableMap, which holds the lookup and insert logic over the
 * bucket array and the entry list. This class supplies how a stored key is read back and compared,
 * plus the callback that creates an entry. The base class calls that callback with the key, its
 * hash code and a next value, and the new entry is appended to entryList.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.AbstractMutableMap
import kd.bos.olapServer.collections.HashMapEntry
import kd.bos.olapServer.collections.IAddEntryFunction
import kd.bos.olapServer.collections.IGetOrAddStrategy
import kd.bos.olapServer.collections.IMutableArrayInt
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.common.DefaultEqualityComparer
import kd.bos.olapServer.common.IEqualityComparer

/**
 * @param TKey 泛型元素类型。
 * *
 * @param entryList   来自顶层的元素列表。
 * *
 * @param bucket 元素存取的辅助数据结构。
 */
class MutableSetT<TKey : Any, TEntry : HashMapEntry>(
        bucket: IMutableArrayInt,
        private val entryList: AbstractMutableListEntryInRow<TKey, TEntry>,
        comparer: IEqualityComparer<in TKey>)
    : AbstractMutableMap<TKey, TEntry>(bucket, entryList, comparer), IMutableIndexMap<TKey> {
    /**
     * @param bucket 元素存取的辅助数据结构。
     * *
     * @param entryList   来自顶层的元素列表。
     */
    constructor(bucket: IMutableArrayInt,
            entryList: AbstractMutableListEntryInRow<TKey, TEntry>)
            : this(bucket, entryList, DefaultEqualityComparer.default) {
    }

    /**
     * One callback instance serves every add and getOrAdd call.
     */
    private val _addEntryFunction = AddEntryFunction()

    override fun getOrAdd(key: TKey, strategy: IGetOrAddStrategy?): Int {
        return getOrAdd(key, _addEntryFunction, strategy)
    }

    override fun add(key: TKey): Int {
        return super.add(key, _addEntryFunction)
    }



    override fun getKey(index: Int): TKey {
        return entryList.getValue(index)
    }

    /**
     * Compares the stored key through the comparer given to the constructor.
     */
    override fun equalsKey(index: Int, key: TKey): Boolean {
        return comparer.equals(entryList.getValue(index), key)
    }

    fun getOrPut(key: TKey): Boolean {
        // The result is true whenever the base lookup-or-insert returns a non-negative index.
        return getOrAdd(key, _addEntryFunction) >= 0
    }

    operator fun contains(key: TKey): Boolean {
        // A negative index from the base lookup means the key is absent.
        return getKeyIndex(key) >= 0
    }

    private inner class AddEntryFunction : IAddEntryFunction<TKey> {
        override fun invoke(key: TKey, hashcode: Int, next: Int): Int {
            // The index returned by entryList.add becomes the key's index in the set.
            return entryList.add(entryList.createEntry(key, hashcode, next))
        }

    }
}
