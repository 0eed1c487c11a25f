package kd.bos.olapServer.collections

import java.io.Closeable
import java.util.TreeMap

import kd.bos.olapServer.common.IEqualityComparer

/**
 * Chained hash over persistent lists: buckets[hash % buckets.length] holds the index of the first
 * entry of its chain, every entry keeps its hash and the index of the next entry of the same
 * bucket, and -1 ends a chain (or marks an empty bucket). The hash is the comparer's hash code with
 * the sign bit cleared. Subclasses say how the key at an entry index is compared.
 */
abstract class AbstractImmutableMap<TKey>(
        private val buckets: IImmutableArrayInt,
        private val entries: IImmutableListHashMapEntry,
        protected val comparer: IEqualityComparer<in TKey>) : Closeable {

    val count: Int
        get() = entries.count

    /**
     * Whether the key stored at entry index equals key.
     */
    protected abstract fun equalsKey(index: Int, key: TKey): Boolean

    /**
     * Entry index of key, or -1 when absent.
     */
    fun getKeyIndex(key: TKey): Int {
        return findEntry(key, hashOf(key))
    }

    protected fun hashOf(key: TKey): Int {
        // Clearing the sign bit keeps the hash non-negative, so hash % length is a valid bucket;
        // e.g. -5 (0xFFFFFFFB) gives 0x7FFFFFFB.
        return comparer.getHashCode(key) and 0x7fffffff
    }

    /**
     * Walks the chain of the bucket of hashcode; -1 when no entry there holds key.
     */
    protected fun findEntry(key: TKey, hashcode: Int): Int {
        val length = buckets.length
        // Buckets are created with the first entry, so an empty array means an empty map.
        if (length == 0) return -1
        var i = buckets[hashcode % length]
        while (i >= 0) {
            // The stored hash is compared first, which skips the key comparison for most other
            // entries of a shared bucket.
            if (entries.getEntryHashcode(i) == hashcode && equalsKey(i, key)) return i
            i = entries.getEntryNext(i)
        }
        return -1
    }

    /**
     * Entries that are not the first of their chain, that is entries sharing a bucket.
     */
    val conflictCount: Int
        get() {
            var usedBuckets = 0
            for (bucket in 0 until buckets.length) {
                if (buckets[bucket] >= 0) usedBuckets++
            }
            // Every used bucket has exactly one chain head, so the remaining entries are
            // collisions; e.g. 10 entries in 7 used buckets give 3.
            return count - usedBuckets
        }

    /**
     * How many buckets have each chain length, one "length: buckets" line per length.
     */
    val linkCountersString: String
        get() {
            val counters = TreeMap<Int, Int>()
            for (bucket in 0 until buckets.length) {
                var length = 0
                var i = buckets[bucket]
                while (i >= 0) {
                    length++
                    i = entries.getEntryNext(i)
                }
                // Empty buckets are counted under length 0.
                counters[length] = (counters[length] ?: 0) + 1
            }
            return counters.entries.joinToString("\n") { "${it.key}: ${it.value}" }
        }

    /**
     * Only the parts that are Closeable are closed.
     */
    override fun close() {
        (buckets as? Closeable)?.close()
        (entries as? Closeable)?.close()
    }
}
