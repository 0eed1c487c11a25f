/*
 * Stores up to 127 row/value pairs for one segment in a memory-mapped buffer. The layout is a
 * count byte followed by 9-byte entries (a 1-byte row within the segment, then an 8-byte value),
 * with rows strictly ascending. An update either appends an entry or overwrites the last one. The
 * 128th distinct row converts the data in place into a MinBitmapSegment, so callers must keep the
 * segment that update returns. Lookups binary-search the entries and remember the gap around the
 * last key to answer nearby queries cheaply. Only force writes the count byte, and the companion's
 * create reads that byte to choose the segment class.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.collections.IIndexValueIterator
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MinArraySegment
(
        private val _buffer: IByteBuffer,

        /** 段的起始位置；
        Start position of segment;*/
        offset: Long,

        /**
        段首字节arrayCount具有以下几种情况：
        1.0：Roaring数组段（数量存于下一字节，加1）；
        2.1～127：最小数组段的有效行数，满127行后再新增则切换为位图类型段（MinBitmapSegment）；
        3.最高位为1：反转数组段（MinInvArraySegment），低7位为数量；
        */
        private var _arrayCount: Int
)
        : IMinBitmapSegment {

    /** arrayCount段偏移位置
     *  Segment arrayCount offset ;*/
    private val offset: Long
        get() = _indexOffset - 1

    // Entry i has its row byte at offset + 1 + 9i and its value at offset + 2 + 9i; for example,
    // entry 2 has its row at offset + 19 and its value at offset + 20.
    private val _indexOffset: Long = offset + 1
    private val _valueOffset: Long = offset + 2

    val arrayCount: Int
        get() = _arrayCount

    companion object {
        /**转换为位图类型段的具有有效数据的行数.*/
        const val SwitchSize = 127

        /**
         * One-slot pool: getAndSet(null) hands the array to a single caller, so a concurrent
         * caller allocates its own; release refills the slot only when it is empty.
         */
        private val indexesArrayRef = AtomicReference<IntArray>()

        private val valuesArrayRef = AtomicReference<LongArray>()

        private fun getIndexesArrayCache(): IntArray {

            var indexesArray: IntArray? = indexesArrayRef.getAndSet(null)

            if (indexesArray == null) {

                indexesArray = IntArray(SwitchSize)
            }

            return indexesArray
        }

        private fun releaseIndexesArrayCache(indexesArray: IntArray) {

            indexesArrayRef.compareAndSet(null, indexesArray)
        }

        private fun getValuesArrayCache(): LongArray {

            var valuesArray: LongArray? = valuesArrayRef.getAndSet(null)

            if (valuesArray == null) {

                valuesArray = LongArray(SwitchSize)
            }

            return valuesArray
        }

        private fun releaseValuesArrayCache(valuesArray: LongArray) {

            valuesArrayRef.compareAndSet(null, valuesArray)
        }

        //构造段。
        fun create(buffer: IByteBuffer, offset: Long) : IMinBitmapSegment {

            // The header byte selects the type: 0 means a Roaring array whose count is the next
            // byte plus 1; bit 7 set means an inverse array with the count in the low 7 bits (0x83
            // gives 3); any other value means this class with that count.
            val arrayCount = buffer.getByte(offset).toInt() and 0xff

            return when {
                arrayCount == 0 ->

                    RoaringArraySegment(
                        buffer,
                        offset,
                        (buffer.getByte(offset + 1).toInt() and 0xff) + 1
                    )

                arrayCount.getBit(7)->

                    MinInvArraySegment(buffer, offset, arrayCount and 0x7f)

                else -> MinArraySegment(buffer, offset, arrayCount)
            }
        }
    }

    private fun getIndex(i: Int): Int {

        return _buffer.getByte(_indexOffset + i * 9).toInt() and 0xff
    }

    private fun getValue(i: Int): Long {

        return _buffer.getLong(_valueOffset + i * 9)
    }

    //缓存最大索引值。
    private var _lastIndex = -1
    // Largest stored row, read once from the last entry and then cached; it is -1 while the
    // segment is empty, so the first update always appends.
    private val lastIndex: Int
        get() {

            if (_lastIndex < 0 && _arrayCount > 0) {

                _lastIndex = getIndex(_arrayCount - 1)
            }

            return _lastIndex
        }

    override fun update(index: Int, value: Long): IMinBitmapSegment {

        val lastIndex = this.lastIndex

        if (lastIndex < index) {

            // The data moves to a bitmap only when a new row would become entry 128; the bitmap
            // then applies this update and replaces this segment for the caller.
            if (_arrayCount == SwitchSize) {

                //转换为最小段位图Min bitmap。
                val bitmap = this.switchToBitmap()
                return bitmap.update(index, value)
            }

            // Appends after the last entry; for example, with 2 entries the new row byte goes to
            // offset + 19.
            val position = _indexOffset + _arrayCount * 9
            _buffer.putByte(position, index.toByte())
            _buffer.putLong(position + 1, value)
            _arrayCount++
            _lastIndex = index
        }
        else if (lastIndex == index) {

            // Same row as the last entry: the value is overwritten in place and the count stays
            // unchanged.
            val position = _valueOffset + (_arrayCount - 1) * 9
            _buffer.putLong(position, value)
        }
        else if (lastIndex > index) {

            //不支持小于行号的更新。
            throw NotSupportedException()
        }

        return this
    }

    //使用当前数据切换位图MinBitmap。
    private fun switchToBitmap(): MinBitmapSegment {

        // The entries are copied out first because the bitmap is written over the same bytes,
        // starting at offset.
        val indexes = getIndexesArrayCache()
        val values = getValuesArrayCache()

        val iter = getIndexValueIterator()
        var y = 0

        while (iter.next()) {

            indexes[y] = iter.index
            values[y] = iter.value

            y++
        }

        //在当前段的位置上覆盖写入位图。
        val bitmap = MinBitmapSegment(_buffer, offset, 0, 0)
        bitmap.addFromArray(indexes, values, _arrayCount)

        releaseIndexesArrayCache(indexes)
        releaseValuesArrayCache(values)

        return bitmap
    }

    private var _cachedRangeMin = -1
    private var _cachedRangeMax = -1

    private var _cachedRangeInnerIndex = -1

    override fun get(index: Int): Long {

        // A row with no entry reads as 0, and so does any row past the last stored one.
        if (_arrayCount <= 0 || index > lastIndex) {

            return 0
        }

        val realIndex: Int

        // The previous search cached a gap: rows from _cachedRangeMin up to _cachedRangeMax have
        // no entry, except _cachedRangeMax itself at _cachedRangeInnerIndex. For example, with
        // rows [3,10,20], get(5) caches min 5, max 10 and inner 1. A later get(7) falls in the gap
        // and returns 0 without searching, and get(10) reads entry 1 directly.
        if (_cachedRangeMin < 0) {

            realIndex = binarySearch(0, _arrayCount - 1, index)
        }
        else {

            if (index >= _cachedRangeMin) {

                realIndex = if (index < _cachedRangeMax) {
                    //位于缓存的空区间内，返回负的插入位置。
                    -(_cachedRangeInnerIndex + 1)
                }
                else if (index == _cachedRangeMax) {
                    _cachedRangeInnerIndex
                }
                else {
                    binarySearch(_cachedRangeInnerIndex + 1, _arrayCount - 1, index)
                }
            }
            else {

                realIndex = binarySearch(0, _cachedRangeInnerIndex - 1, index)
            }
        }

        return if (realIndex < 0) 0 else getValue(realIndex)
    }

    // Searches entries lo..hi inclusive and returns key's position, or -(insertion point + 1) when
    // it is absent, recording the gap for get's cache.
    private fun binarySearch(lo: Int, hi: Int, key: Int): Int {

        var low = lo
        var high = hi

        _cachedRangeMin = key

        // Bisection runs only while at least 8 entries remain; a linear scan then finishes the
        // search.
        while (low + 7 <= high) {

            val middleIndex = (low + high).ushr(1)
            val middleValue = getIndex(middleIndex)

            if (middleValue < key) {

                low = middleIndex + 1
            }
            else if (middleValue <= key) {

                // An exact hit makes the cached gap empty, since min and max both equal key.
                _cachedRangeMax = _cachedRangeMin
                _cachedRangeInnerIndex = middleIndex

                return middleIndex
            }
            else {

                high = middleIndex - 1
            }
        }

        var x = low

        while (x <= high) {

            val value = getIndex(x)

            if (value < key) {

                x++
            }
            else {

                _cachedRangeMax = value

                if (value == key) {

                    _cachedRangeInnerIndex = x
                    return x
                }

                break
            }
        }

        // The scan ran past hi without meeting a larger row, so the gap ends at the next stored
        // row, or at Int.MAX_VALUE beyond the last entry.
        if (x > high) {

            _cachedRangeMax = if (x < _arrayCount) getIndex(x) else Int.MAX_VALUE
        }

        _cachedRangeInnerIndex = x

        return -(x + 1)
    }

    override fun force() {

        // Persists the count so that create can rebuild this segment; until this runs, the header
        // byte can hold an older count.
        _buffer.putByte(offset, _arrayCount.toByte())
    }

    override fun fillSegmentEntry(entry: MinBitmapSegmentEntry) {

        // Needs at least one entry. For example, rows 3..20 give frontEmptyCount 3 and validCount
        // 18, which counts the rows spanned rather than the entries stored.
        require(_arrayCount > 0)

        val front = getIndex(0)

        entry.position = offset
        entry.isBitmap = false
        entry.frontEmptyCount = front
        entry.validCount = lastIndex - front + 1
    }

    private inner class IndexValueIterator : IIndexValueIterator {

        private var _i = -1

        override fun next(): Boolean {

            ++ _i

            return _i < _arrayCount
        }

        override val index: Int get() = getIndex(_i)

        override val value: Long get() = getValue(_i)
    }

    private fun getIndexValueIterator(): IIndexValueIterator {

        return IndexValueIterator()
    }

    override val nextSegmentOffset: Long
        get() {

            // This is the byte just after the last entry; a full segment of 127 entries spans 1 +
            // 127 * 9 = 1144 bytes.
            return _indexOffset + _arrayCount * 9
        }
}
