/*
 * Writes packed 64-bit segment entries into a member's segment list. It allows only a rewrite of
 * the last two entries, or an append whose segment index is higher than the last one; anything
 * else throws NotSupportedException. update chooses the slot from cached last and second-last
 * segment indexes. While a cache holds -1, it falls back to the inherited lastSegmentIndex and
 * secondLastSegmentIndex. Each update sets a flag, so the next getInnerIndex call runs clearCache
 * before delegating the search.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry

class MinMutableListSegmentFacade(private val list: IMutableListSegmentInfo) : MinImmutableListSegmentFacade(list), IDataContainer {

    private var _lastSegmentIndexCache = -1

    private var _secondLastSegmentIndexCache = -1

    /**
     * 上次添加或写入的顺序发生了变更，需要重新查找索引
     */
    private var _shouldClearCache = false

    fun update(segmentIndex: Int, value: MinBitmapSegmentEntry) {
        require(segmentIndex in 0..65535) { segmentIndex }
        require(value.position >= 0)
        require(value.frontEmptyCount in 0..255)
        require(value.validCount in 1..256)

        val lastIndex = if (_lastSegmentIndexCache >= 0) _lastSegmentIndexCache else lastSegmentIndex
        val secondLastIndex = if (_secondLastSegmentIndexCache >= 0) _secondLastSegmentIndexCache else secondLastSegmentIndex
        if (lastIndex == segmentIndex) {
            list[list.count - 1] = assembleEntry(segmentIndex, value)
        } else if (secondLastIndex == segmentIndex) {
            list[list.count - 2] = assembleEntry(segmentIndex, value)
        } else if (segmentIndex > lastIndex) {
            list.add(assembleEntry(segmentIndex, value))
            // If the last cache was still -1, the second-last cache also becomes -1 and is read
            // from the inherited property on the next update.
            _secondLastSegmentIndexCache = _lastSegmentIndexCache
            _lastSegmentIndexCache = segmentIndex
        } else {
            throw NotSupportedException()
        }

        _shouldClearCache = true
    }

    override fun getInnerIndex(target: Int): Int {
        if (_shouldClearCache) {
            clearCache()
            _shouldClearCache = false
        }
        return super.getInnerIndex(target)
    }

    private fun assembleEntry(segmentIndex: Int, entry: MinBitmapSegmentEntry): Long {
        var position: Long = entry.position.toLong()
        if (position > Int.MAX_VALUE) {
            throw NotSupportedException()
        }
        if (entry.isBitmap) {
            position = position.setTrue(31)
        }

        // Layout: segment index in bits 48-63, position in bits 16-47 with bit 47 as the bitmap
        // flag, frontEmptyCount in bits 8-15, and validCount - 1 in bits 0-7, so 256 fits in a
        // byte. For example, index 2, position 100, 3 empty and 10 valid gives 0x0002000000640309.
        return ((segmentIndex shl 16).toLong() shl 32) or (position shl 16) or
                (entry.frontEmptyCount shl 8).toLong() or
                (entry.validCount - 1).toLong()
    }

    override fun force() {
        (list as? IDataContainer)?.force()
    }
}
