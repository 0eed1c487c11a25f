/*
 * Keeps a memory-mapped, append-only list of packed 64-bit entries, one per segment, in ascending
 * segment order. update packs a MinBitmapSegmentEntry into a Long and either overwrites the last
 * entry or appends a new one. Reads unpack a Long back into a caller-supplied entry, either for
 * one segment or through an inner iterator that walks forward from a start segment.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.ListMetadata

class MinBitmapListSegmentFacade(metadata: ListMetadata) :
    IDataContainer {
    private val list: MinBitmapListSegmentEntry
    /**
     * A value of -1 means not yet known, so update reads list.lastSegmentIndex instead; it is set
     * only when update appends.
     */
    private var _lastSegmentIndexCache: Int

    init {
        list = MinBitmapListSegmentEntry(metadata)
        _lastSegmentIndexCache = -1
    }

    /**
     * A negative inner index means no entry is stored for segmentIndex, so the out entry is filled
     * as a wholly empty segment.
     */
    fun fillSegmentEntry(segmentIndex: Int,  /* out */entry: MinBitmapSegmentEntry) {
        val innerIndex: Int = list.getInnerIndex(segmentIndex)
        if (innerIndex >= 0) {
            val value: Long = list.get(innerIndex)
            parseEntry(value,  /* out */entry)
        } else {
            parseEmptyEntry( /* out */entry)
        }
    }

    /**
     * 设置或覆盖片段。这里要按左到右的顺序设值。
     * 在list的结尾处添加或覆盖。
     */
    fun update(segmentIndex: Int, value: MinBitmapSegmentEntry) {
        // These ranges match the packed layout: 16 bits of segment index, 8 bits of front empty
        // count and 8 bits holding validCount - 1.
        require(segmentIndex in 0..0xFFFF)
        require(value.position >= 0)
        require(value.frontEmptyCount in 0..255)
        require(value.validCount in 1..256)
        val last: Int = if (_lastSegmentIndexCache < 0) list.lastSegmentIndex else _lastSegmentIndexCache
        val entry: Long = assembleEntry(segmentIndex, value)
        // Rewriting the current last segment replaces the final Long in place, a larger index
        // appends, and a smaller one is rejected, which keeps the list sorted.
        if (last == segmentIndex) {
            list.set(list.count - 1, entry)
        } else if (segmentIndex > last) {
            list.add(entry)
            _lastSegmentIndexCache = segmentIndex
        } else {
            throw NotSupportedException()
        }
        list.shouldClearCache = true
    }

    /**
     * 返回最后有效的片段项。
     */
    val lastSegmentEntry: Pair<Int, MinBitmapSegmentEntry>
        get() {
            val entry = MinBitmapSegmentEntry()
            val result: Pair<Int, MinBitmapSegmentEntry>
            if (list.count > 0) {
                val value: Long = list.get(list.count - 1)
                parseEntry(value,  /* out */entry)
                // The segment index is the top 16 bits; an empty list yields -1 with a default
                // entry.
                result = Pair<Int, MinBitmapSegmentEntry>(((value shr 48) and 0xFFFFL).toInt(), entry)
            } else {
                result = Pair<Int, MinBitmapSegmentEntry>(-1, entry)
            }
            return result
        }

    /**
     * 组装文件项。
     * 48 - 63bit -> 片段索引
     * 16 - 47bit -> 片段在文件中的偏移值，其中第47位为bitmap的格式标志
     * 8 - 15bit -> 前部空值个数
     * 0 - 7bit -> [有效值数量 - 1]
     */
    private fun assembleEntry(segmentIndex: Int, entry: MinBitmapSegmentEntry): Long {
        // Example: segment 3, position 0x100, not a bitmap, frontEmptyCount 2 and validCount 10
        // pack to 0x0003000001000209; the flag set at position bit 31 lands on bit 47.
        var position: Long = entry.position
        if (entry.isBitmap) {
            position = position.setTrue(31)
        }
        return (segmentIndex.toLong() shl 48) or ((position shl 16) and 0x0000FFFFFFFF0000L) or
                (entry.frontEmptyCount shl 8).toLong() or (entry.validCount - 1).toLong()
    }

    /**
     * 解析文件项。
     */
    private fun parseEntry(value: Long,  /* out */result: MinBitmapSegmentEntry) {
        // Bits 16-47 are masked and shifted down; bit 31 of the result is the bitmap flag and the
        // low 31 bits are the offset.
        val position: Long = value and 0xFFFFFFFF0000L shr 16
        result.isBitmap = position shr 31 != 0L
        result.position = position and 0x7FFFFFFFL
        result.frontEmptyCount = ((value and 0xFF00L) shr 8).toInt()
        result.validCount = (value and 0xFFL).toInt() + 1
    }

    /**
     * 解析空的文件项。
     */
    private fun parseEmptyEntry( /* out */result: MinBitmapSegmentEntry) {
        result.position = -1
        result.isBitmap = false
        result.frontEmptyCount = 256 // 意味着从0开始都是空的。
        result.validCount = 0
    }

    /**
     * 获取片段的文件偏移量。
     */
    fun getPosition(segmentIndex: Int): Int {
        return list.getPosition(segmentIndex)
    }

    /**
     * 获取一个迭代器。
     */
    fun getValidSegmentEntries(start: Int): MinBitmapSegmentEntryIterator {
        require(start >= 0)
        // next() increments before reading, so a found index 4 starts at 3 and a result of -6
        // starts at 4; the first next() then reads inner index 4 or 5.
        var index: Int = list.getInnerIndex(start)
        if (index < 0) {
            index = -index - 2
        } else {
            index--
        }
        return MinBitmapSegmentEntryIterator(index)
    }

    override fun force() {
        list.force()
    }

    override fun close() {
        list.close()
    }

    /**
     * Every next() overwrites the same _entry instance, so a caller that keeps an entry must copy
     * it, for example with clone_2.
     */
    inner class MinBitmapSegmentEntryIterator(private var _innerIndex: Int) {
        private val _entry: MinBitmapSegmentEntry
        private var _segmentIndex: Int = -1

        init {
            _entry = MinBitmapSegmentEntry()
        }

        operator fun next(): Boolean {
            _innerIndex++
            val hasNext: Boolean
            if (_innerIndex >= 0 && _innerIndex < list.count) {
                val value: Long = list.get(_innerIndex)
                parseEntry(value,  /* out */_entry)
                _segmentIndex = ((value shr 48) and 0xFFFFL).toInt()
                hasNext = true
            } else {
                _entry.position = -1
                _entry.isBitmap = false
                _entry.frontEmptyCount = 0
                _entry.validCount = 0
                _segmentIndex = -1
                hasNext = false
            }
            return hasNext
        }

        val segmentIndex: Int
            get() {
                return _segmentIndex
            }

        val entry: MinBitmapSegmentEntry
            get() {
                return _entry
            }
    }
}
