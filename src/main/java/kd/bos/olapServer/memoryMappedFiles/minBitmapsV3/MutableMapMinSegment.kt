/*
 * Maps a (memberId, segmentIndex) key to a MinSegmentInfo, with the buckets and entries handed to
 * the base map. Key comparison and value reads go to the entry list by index. Insertion passes the
 * base getOrAdd a callback that appends the entry.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.AbstractMutableMap
import kd.bos.olapServer.collections.IAddEntryFunction
import kd.bos.olapServer.collections.IMutableArrayInt
import kd.bos.olapServer.collections.IMutableListHashMapEntry

internal class MutableMapMinSegment(buckets: IMutableArrayInt, private val entries: MutableListHashMapEntry)
    : AbstractMutableMap<MinSegmentMapKey, MinSegmentMapEntry>(buckets, entries) {

    override fun equalsKey(index: Int, key: MinSegmentMapKey): Boolean {
        return this.entries.equalsKey(index, key)
    }

    fun tryGet(memberId: Int, segmentIndex: Int): MinSegmentInfo? {
        return this.tryGet(MinSegmentMapKey(memberId, segmentIndex))
    }

    /**
     * A negative index from getKeyIndex means the key is absent and gives null.
     */
    fun tryGet(key: MinSegmentMapKey) = this.getKeyIndex(key).let { if (it < 0) null else this.entries.getSegmentInfo(it) }

    fun getOrAdd(key: MinSegmentMapKey, value: MinSegmentInfo): Int =
        this.getOrAdd(key, AddEntryFunction(this.entries, value))

    private class AddEntryFunction(
            private val entries: MutableListHashMapEntry,
            private val value: MinSegmentInfo) : IAddEntryFunction<MinSegmentMapKey> {
                // Stores the hashcode and next supplied by the base map together with the key and
                // the captured value.
                override fun invoke(key: MinSegmentMapKey, hashcode: Int, next: Int): Int {
                    return this.entries.add(MinSegmentMapEntry(key, this.value, hashcode, next))
                }
    }
}
