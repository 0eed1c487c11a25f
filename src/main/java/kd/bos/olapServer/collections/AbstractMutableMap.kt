package kd.bos.olapServer.collections

import kd.bos.olapServer.common.DefaultEqualityComparer
import kd.bos.olapServer.common.IEqualityComparer

/**
 * Chained hash of AbstractImmutableMap that can grow. The caller's IAddEntryFunction stores the
 * entry (with its key, hash and chain link) and returns its index; the new entry becomes the head
 * of its bucket chain. Buckets start at HashHelpers.GetPrime(0) and grow to the next prime size
 * once there are twice as many entries as buckets, relinking every entry.
 */
abstract class AbstractMutableMap<TKey, TEntry : HashMapEntry>(
        private val buckets: IMutableArrayInt,
        private val entries: IMutableListHashMapEntry<TEntry>,
        comparer: IEqualityComparer<in TKey> = DefaultEqualityComparer.default)
    : AbstractImmutableMap<TKey>(buckets, entries, comparer), IDataContainer {

    /**
     * Returns the index of an existing key, -(newIndex + 1) when the key was added, or
     * Int.MIN_VALUE when it is absent and the strategy refuses to add it.
     */
    fun getOrAdd(key: TKey, addFn: IAddEntryFunction<TKey>, strategy: IGetOrAddStrategy? = null): Int {
        val hashcode = hashOf(key)
        val index = findEntry(key, hashcode)
        if (index >= 0) return index
        if (strategy != null && !strategy.canAdd()) return Int.MIN_VALUE
        // Encoded as -(index + 1), so a new entry at index 0 gives -1 and never collides with a
        // found index.
        return -(addEntry(key, hashcode, addFn) + 1)
    }

    /**
     * Adds key without looking for it first, and returns the new index.
     */
    fun add(key: TKey, addFn: IAddEntryFunction<TKey>): Int {
        // A key already present gets a second entry; findEntry then finds the newer one, because
        // it heads the chain.
        return addEntry(key, hashOf(key), addFn)
    }

    private fun addEntry(key: TKey, hashcode: Int, addFn: IAddEntryFunction<TKey>): Int {
        if (buckets.length == 0) {
            buckets.resize(HashHelpers.GetPrime(0))
            buckets.fill(-1)
        } else if (entries.count shr 1 >= buckets.length) {
            resize()
        }
        val bucket = hashcode % buckets.length
        // The current head is passed as the new entry's next link, so the entry is prepended to
        // its chain.
        val index = addFn(key, hashcode, buckets[bucket])
        buckets[bucket] = index
        return index
    }

    private fun resize() {
        val newSize = HashHelpers.ExpandPrime(buckets.length)
        buckets.resize(newSize)
        buckets.fill(-1)
        // Each entry is relinked as the head in index order, so every chain again lists the newest
        // entry first.
        for (i in 0 until entries.count) {
            // Stored hashes are reused, so keys are not hashed again.
            val bucket = entries.getEntryHashcode(i) % newSize
            entries.setEntryNext(i, buckets[bucket])
            buckets[bucket] = i
        }
    }

    override fun force() {
        (buckets as? IDataContainer)?.force()
        (entries as? IDataContainer)?.force()
    }
}
