/*
 * A hash-map entry table with count 0: both the hash code lookup and the next-link lookup throw an
 * index-out-of-bounds exception that reports index 0 and count 0, whatever index is passed.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.storages.pools.NotSupportPool
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.getIndexOutOfBoundsException

@NotSupportPool
object EmptyImmutableListHashMapEntry : IImmutableListHashMapEntry {
    override fun getEntryHashcode(index: Int): Int {
        throw Res.MinBitmapIndexException_1.getIndexOutOfBoundsException(0, count)
    }

    override fun getEntryNext(index: Int): Int {
        throw Res.MinBitmapIndexException_1.getIndexOutOfBoundsException(0, count)
    }

    override val count: Int
        get() = 0
}
