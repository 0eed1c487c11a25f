/*
 * Mutable bitmap that splits rows into segments of 256 (row 600 is segment 2, slot 88) and appends
 * the segments one after another in a growing data buffer. Only the segment being written is kept
 * live, in _currentSegment. Lookups for that segment's index are served from it, because its entry
 * in _indexes may be stale. Moving on to a later segment writes back the current one, tries to
 * compact the previous last segment into a smaller form, grows the buffer, and starts a new
 * MinArraySegment after it. force writes everything back when dirty.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.ListMetadata

class MinBitmap(indexMetadata: ListMetadata, dataMetadata: ListMetadata)
    : MinImmutableBitmap(indexMetadata, dataMetadata), IMinMutableBitmap, IDataContainer {

    private var _dirty = false

    /**
     * The live segment fills the shared _tempSegmentEntry, so the returned object is overwritten
     * by the next such call.
     */
    override fun getSegmentEntry(segmentIndex: Int): MinBitmapSegmentEntry {

        val currentSegment = _currentSegment
        val entry: MinBitmapSegmentEntry

        if (segmentIndex == _currentSegmentIndex && currentSegment !=null) {

            currentSegment.fillSegmentEntry(_tempSegmentEntry)
            entry = _tempSegmentEntry
        }
        else {

            entry = super.getSegmentEntry(segmentIndex)
        }

        return entry
    }

    override fun getSegment(segmentIndex: Int): IMinBitmapSegment {

        val currentSegment = _currentSegment

        return if (segmentIndex == _currentSegmentIndex && currentSegment != null)
            currentSegment
        else
            super.getSegment(segmentIndex)
    }



    //当前段索引
    private var _currentSegmentIndex = -1
    //当前段
    private var _currentSegment: IMinBitmapSegment? = null
    private val _tempSegmentEntry = MinBitmapSegmentEntry(-1, false, 0, 0)

    //更新行号，行号从小到大
    override fun update(index: Int, value: Long) {

        // Zero is rejected because segments report missing rows as 0.
        require(value != 0L)

        val segmentIndex = index / 256

        var currentSegment = _currentSegment

        //分段发生变化。
        if (segmentIndex != _currentSegmentIndex || currentSegment == null) {

            //写回当前段。
            forceCurrentSegment()
            // Rows must not go back to an earlier segment, since getOrCreateSegment throws in that
            // case. The result of the update below replaces the live segment, because a full array
            // segment turns into a bitmap.
            currentSegment = getOrCreateSegment(segmentIndex)

            //变更当前段。
            _currentSegment = currentSegment
            _currentSegmentIndex = segmentIndex
        }

        //段自身更新。
        _currentSegment = currentSegment.update(index % 256, value)

        _dirty = true
    }

    //写回当前段。
    private fun forceCurrentSegment() {

        val segment = _currentSegment

        if (segment != null) {

            segment.fillSegmentEntry(_tempSegmentEntry)

            // Records the segment's position and row span in _indexes before persisting its count
            // byte.
            _indexes.update(_currentSegmentIndex, _tempSegmentEntry)

            segment.force()
        }
    }

    //取得或创建新的段；
    private fun getOrCreateSegment(segmentIndex: Int): IMinBitmapSegment {

        val lastSegment = getLastSegment()
        val lastSegmentIndex = lastSegment.first
        var latestSegment = lastSegment.second
        val segment: IMinBitmapSegment

        // Equal indexes occur only when no segment is live and the last indexed segment is the
        // target; that segment is then reopened for appending.
        if (lastSegmentIndex == segmentIndex) {

            segment = latestSegment!!
        }
        else if (lastSegmentIndex < segmentIndex) {

            //存在上一个段；
            if (latestSegment != null) {

                // When a segment was live, forceCurrentSegment has just filled _tempSegmentEntry
                // with its entry, and the trySwitch calls receive that entry.
                when {
                    latestSegment is MinBitmapSegment -> {
                        //最小段位图转反转数组段
                        val invArraySegment =
                                MinInvArraySegment.trySwitchInvArraySegment(_buffer, _tempSegmentEntry)

                        if (invArraySegment != null) {

                            latestSegment = invArraySegment
                            _indexes.update(lastSegmentIndex, _tempSegmentEntry)
                        }
                        else {
                            //最小段位图转Roaring数组段
                            val roaringArraySegment =
                                    RoaringArraySegment.trySwitchRoaringArrayFromMinBitmap(_buffer, _tempSegmentEntry)

                            if (roaringArraySegment != null) {

                                latestSegment = roaringArraySegment
                                _indexes.update(lastSegmentIndex, _tempSegmentEntry)
                            }
                        }
                    }

                    latestSegment is MinArraySegment -> {
                        //最小段数组转Roaring数组段
                        val roaringArraySegment =
                                RoaringArraySegment.trySwitchRoaringArrayFromMinArray(_buffer, _tempSegmentEntry)

                        if (roaringArraySegment != null) {

                            latestSegment = roaringArraySegment
                        }
                    }
                }
            }

            // The new segment starts right after the last (possibly compacted) segment, or at 0
            // when no segment exists.
            val nextSegmentOffset = latestSegment?.nextSegmentOffset ?: 0L

            //确保数据缓冲区容量。
            resize(nextSegmentOffset)

            clearCache()

            segment = MinArraySegment(_buffer, nextSegmentOffset, 0)
        }
        else {

            //不支持更新旧的段。
            throw NotSupportedException()
        }

        return segment
    }

    private fun resize(nextSegmentOffset: Long) {
        //获取缓冲区容量
        val capacity = _buffer.capacity

        // Keeps 2048 bytes free beyond the new segment's start. For example, capacity 65536 with
        // next offset 64000 needs 66048, so the buffer doubles to 131072. Sizes never go below
        // 65536 and are capped at Int.MAX_VALUE.
        val minCapacity = nextSegmentOffset + 2048

        if (capacity < minCapacity) {

            var newSize = capacity * 2

            if (newSize < 65536) {

                newSize = 65536
            }
            else if (newSize >= 2147483647) {

                newSize = 2147483647
            }

            // Even the capped size cannot fit the required capacity.
            if (newSize < minCapacity) {
                //超过最大的文件大小
                throw RuntimeException("超过最大的文件大小.")
            }

            //大小扩大至2倍，返回新缓冲区。
            _buffer = _dataMetadata.resize(newSize)
        }
    }

    private fun getLastSegment(): Pair<Int, IMinBitmapSegment?> {

        val segment = _currentSegment

        return if (segment != null) {

            Pair(_currentSegmentIndex, segment)
        }
        else {

            // With no live segment, the last segment comes from the index list; the pair (-1,
            // null) means no segment exists yet.
            val lastSegmentEntry = _indexes.lastSegmentEntry

            val lastSegmentIndex = lastSegmentEntry.first
            val segmentEntry = lastSegmentEntry.second

            if (lastSegmentIndex < 0) {

                Pair(-1, null)
            }
            else {

                Pair(lastSegmentIndex, buildSegment(segmentEntry))
            }
        }
    }

    override fun force() {

        // Nothing is written unless an update happened since the last force; the data version is
        // bumped once per write-back.
        if (_dirty) {

            _dataMetadata.version++

            forceCurrentSegment()

            _dataMetadata.force()
            _indexes.force()

            _dirty = false
        }
    }
}
