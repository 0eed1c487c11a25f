/*
 * Hash index map that gives each distinct key a dense integer position, keeping keys in their own
 * list beside the base class's buckets and entries. New keys go through one shared add function
 * that appends an entry and a key together, so position n in both lists describes the same key.
 * Key comparison uses the key list's own test when it has one and the comparer otherwise. Flushing
 * and closing run on the base storage first, then on the key list.
 */
package kd.bos.olapServer.collections

import java.io.Closeable

import kd.bos.olapServer.common.DefaultEqualityComparer
import kd.bos.olapServer.common.IEqualityComparer

internal open class MutableIndexMap<TKey>: AbstractMutableMap<TKey, HashMapEntry>, IMutableIndexMap<TKey> {
    /**
     * Appends the hash entry and its key at the same time; the returned position is the key's
     * index.
     */
    private class AddEntryFunction<TKey>(
        private val entries: IMutableListHashMapEntry<HashMapEntry>,
        private val keys: IMutableList<TKey>
    ): IAddEntryFunction<TKey> {
        /**
         * One instance is refilled on each call rather than allocated per add.
         */
        private val _cachedEntry = HashMapEntry()
        override fun invoke(key: TKey, hashcode: Int, next: Int): Int {
            _cachedEntry.hashCode = hashcode
            _cachedEntry.next = next
            val i1 = entries.add(_cachedEntry)
            val i2 = keys.add(key)
            // If the two lists drift apart, later lookups would pair entries with the wrong keys.
            require(i1 == i2)
            return i1
        }
    }

    private val _addEntryFunction: IAddEntryFunction<TKey>
    private val keys: IMutableList<TKey>
    /**
     * Non-null only when the key list can test a value at an index itself.
     */
    private val keysEx: IListEqualEx<TKey>?

    constructor(
        buckets: IMutableArrayInt,
        entries: IMutableListHashMapEntry<HashMapEntry>,
        keys: IMutableList<TKey>
    ) : this(buckets, entries, keys, DefaultEqualityComparer.default)

    constructor(
        buckets: IMutableArrayInt,
        entries: IMutableListHashMapEntry<HashMapEntry>,
        keys: IMutableList<TKey>,
        comparer: IEqualityComparer<in TKey>
    ): super(buckets, entries, comparer) {
        this.keys = keys
        this._addEntryFunction = MutableIndexMap.AddEntryFunction<TKey>(entries, keys)
        this.keysEx = (keys as? IListEqualEx<TKey>)
    }

    override fun getOrAdd(key: TKey, strategy: IGetOrAddStrategy?): Int {
        return getOrAdd(key, _addEntryFunction, strategy)
    }

    override fun add(key: TKey): Int {
        return add(key, _addEntryFunction)
    }

    override fun equalsKey(index: Int, key: TKey): Boolean {
        return if (keysEx != null) {
            keysEx.isValueAtIndex(index, key)
        } else {
            comparer.equals(keys[index], key)
        }
    }

    override fun getKey(index: Int): TKey {
        return keys[index]
    }

    override fun force() {
        super.force()
        (keys as? IDataContainer)?.force()
    }

    override fun close() {
        super.close()
        (keys as? Closeable)?.close()
    }

    companion object {
        // Decodes a getOrAdd result: negative values mean a newly added entry at index -value - 1.
        internal fun Int.toPair(): Pair<Int, Boolean> {
            return if (this < 0) {
                Pair(-this - 1, true)
            } else {
                Pair(this, false)
            }
        }

        internal var Current_Map: AbstractImmutableMap<*>? = null

        internal val statistics_NodeCounts_String: String get() {
            return ("conflictCount: ${Current_Map?.conflictCount}\n" +
                    Current_Map?.linkCountersString) ?: ""
        }
    }
}
