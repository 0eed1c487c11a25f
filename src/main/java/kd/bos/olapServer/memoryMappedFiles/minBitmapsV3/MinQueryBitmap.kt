/*
 * Read-only query view of one member's bitmap over immutable segment indexes. It reports all
 * values as zero when validCount is 0, and returns a new MinIndexScanner on each indexScanner
 * access. clone clears the cache and returns this object when both data and indexes clone to
 * themselves. Otherwise it closes the last data buffer and builds a new view.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.collections.IQueryBitmap

internal class MinQueryBitmap(
    memberId: Int,
    data: MinBitmapData,
    indexes: MinImmutableListSegmentFacade
)
    : AbstractMinImmutableBitmap<MinImmutableListSegmentFacade>(memberId, data, indexes), ICloneable<MinQueryBitmap>, IQueryBitmap {
    override val indexScanner: IIndexScanner get() {
        return MinIndexScanner(indexes)
    }

    override val allValueIsZero: Boolean get() = indexes.validCount == 0

    override fun clone(): MinQueryBitmap {
        val newData = data.clone()
        val newIndexes = indexes.clone()
        return if (newData === data && newIndexes === indexes) {
            clearCache()
            this
        } else {
            _lastDataBuffer.close()
            MinQueryBitmap(memberId, newData,  newIndexes)
        }
    }
}
