/*
 * A read-only dictionary that pairs an index map (key to position) with a value list of the same
 * length, so the value for a key sits at that key's position. Lookups and iteration go through the
 * map and then read the list at that index. Closing the dictionary closes both parts when they are
 * Closeable.
 */
package kd.bos.olapServer.collections

import java.io.Closeable

open class ImmutableDictionary<TMap : IImmutableIndexMap<K>, TList : IImmutableList<E>, K, E>(

        protected val indexMap: TMap,

        protected val valueList: TList) : IImmutableDictionaryEx<K, E>, Closeable {

    init {
        if (indexMap.count != valueList.count)
            // Rejects mismatched parts at construction with IllegalArgumentException.
            require(false, { "indexMap.count(${indexMap.count}) != valueList.count(${valueList.count}))" })
    }

    override val count get() = indexMap.count

    override fun tryGetValue(key: K): E? {
        val index = indexMap.getKeyIndex(key)
        // A negative index from the map means the key is absent.
        return if (index < 0) null else valueList[index]
    }

    /**
     * Entries are yielded by position from 0 to count-1, and each entry reads its key and value
     * when it is accessed.
     */
    override fun iterator(): Iterator<Map.Entry<K, E>> = object : Iterator<Map.Entry<K, E>> {
        private var _index = 0

        override fun hasNext(): Boolean {
            return _index < indexMap.count
        }

        override fun next(): Map.Entry<K, E> = SimpleEntry(_index++)
    }

    private inner class SimpleEntry(private val index: Int) : Map.Entry<K, E> {
        override val key get() = indexMap.getKey(index)

        override val value: E get() = valueList[index]
    }

    override fun close() {
        (indexMap as? Closeable)?.close()
        (valueList as? Closeable)?.close()
    }
}
