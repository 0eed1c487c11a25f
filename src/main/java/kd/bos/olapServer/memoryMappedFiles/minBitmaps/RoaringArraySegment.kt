/*
 * Stores up to 256 longs of a bitmap as a sorted list of set-bit positions, each a short equal to
 * longIndex * 64 + bit, after a 2-byte header. Writes may only append longs past the last one
 * written, and force records the count in the header. Reads rebuild one long from the first
 * position at or past its start. The binary search's last result is cached to narrow the next
 * lookup. The companion rewrites an array or bitmap entry into this form in place when that is
 * smaller.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * 把bitmap映射到有序的bitIndex数组上，
 * ```
 * |arrayCount-1 (2字节)|bitIndex-n*2|
 * ```
 * @param offset 本段的起始位置
 * @param _arrayCount 已写入的bitIndex个数
 */
internal class RoaringArraySegment(
    private val _buffer: IByteBuffer, private val offset: Long,
    private var _arrayCount: Int
) : IMinBitmapSegment {
    private val _indexOffset: Long = offset + 1 + 1

    // 最后写入的long索引，新写入的long索引必须大于它
    private var _lastLongIndex = -1

    // 上一次索引调用的min，用来猜测当前值的大致范围。
    private var _cachedRangeMin = -1
    private var _cachedRangeMax = -1
    private var _cachedRangeInnerIndex = -1

    private fun getLastLongIndex(): Int {
        // This is computed lazily for a segment opened with existing entries; for example, a last
        // stored position of 300 gives long 4.
        if (_lastLongIndex < 0 && _arrayCount > 0) {
            _lastLongIndex = getBitIndex(_arrayCount - 1) / 64
        }
        return _lastLongIndex
    }

    override fun get(index: Int): Long {
        require(0 <= index && index < 256)
        if (_arrayCount <= 0 || index > getLastLongIndex()) return 0L
        val start = index shl 6
        val end = start + 64
        // A start inside [_cachedRangeMin, _cachedRangeMax) has the same insertion point as the
        // cached one, so no search is needed. Otherwise only the side of the cached index that can
        // hold start is searched.
        var realIndex = if (_cachedRangeMin < 0) {
            // 冷查找
            binarySearch(0, _arrayCount - 1, start)
        } else if (start >= _cachedRangeMin) {
            if (start < _cachedRangeMax) -(_cachedRangeInnerIndex + 1)
            else if (start == _cachedRangeMax) _cachedRangeInnerIndex
            else binarySearch(_cachedRangeInnerIndex + 1, _arrayCount - 1, start)
        } else {
            binarySearch(0, _cachedRangeInnerIndex - 1, start)
        }
        // Negative results are insertion points. For index 3 (start 192) and stored positions 5,
        // 193, 200 and 300, the search returns -2, so realIndex is 1. Positions 193 and 200 set
        // bits 1 and 8, and 300 is ignored as past end.
        if (realIndex < 0) realIndex = -realIndex - 1
        var bitmap = 0L
        while (realIndex < _arrayCount) {
            val bitIndex = getBitIndex(realIndex++)
            if (bitIndex < end) bitmap = bitmap or (1L shl (bitIndex - start))
        }
        return bitmap
    }

    private fun getBitIndex(i: Int) : Int = _buffer.getShort(_indexOffset + i * 2).toInt()

    /**
     * 范围是[lo, hi]
     */
    private fun binarySearch(lo: Int, hi: Int, key: Int): Int {
        var low = lo
        var high = hi
        _cachedRangeMin = key
        // 范围不足32个时，直接顺序判断。
        while (low + 32 <= high) {
            val mid = (low + high) ushr 1
            val midVal = getBitIndex(mid)
            when {
                midVal < key -> low = mid + 1
                midVal <= key -> {
                    _cachedRangeMax = _cachedRangeMin
                    return mid.also { _cachedRangeInnerIndex = mid }
                }
                else -> high = mid - 1
            }
        }
        var i = low
        while (i <= high) {
            val value = getBitIndex(i)
            if (value < key) {
                i++
                continue
            } else {
                _cachedRangeMax = value
                if (value == key) return i.also { _cachedRangeInnerIndex = i }
                break
            }
        }
        // No stored value at or above key was met in the range, so the bound is taken from the
        // next stored position, if any.
        if (i > high) {
            _cachedRangeMax = if (i < _arrayCount) getBitIndex(i) else Int.MAX_VALUE
        }
        _cachedRangeInnerIndex = i
        return -(i + 1)
    }

    override fun update(index: Int, value: Long): IMinBitmapSegment {
        require(0 <= index && index < 256)
        require(value != 0L)
        val lastLong = getLastLongIndex()
        // Only longs after the last written one are accepted, which keeps positions sorted.
        if (lastLong < index) {
            var bitSet = value
            var position = _indexOffset + _arrayCount * 2
            var realBitIndex = 0
            while (bitSet != 0L) {
                val numberOfTrailingZero = bitSet.countTrailingZeroBits()
                _buffer.putShort(position, ((index shl 6) + realBitIndex + numberOfTrailingZero).toShort())
                _arrayCount++
                position += 2
                // The shift is done in two steps because a Long shift by 64 does nothing on the
                // JVM. For example, index 2 and value 0b1010 write 129 and then 131.
                bitSet = bitSet ushr numberOfTrailingZero ushr 1
                realBitIndex += numberOfTrailingZero + 1
            }
            _lastLongIndex = index
        } else {
            throw NotSupportedException()
        }
        return this
    }

    override fun force() {
        require(1 <= _arrayCount && _arrayCount < 64 * 4 + 1)
        // Storing the count minus one maps counts 1 to 256 onto 0 to 255.
        _buffer.putShort(offset, (_arrayCount - 1).toShort())
    }

    override fun fillSegmentEntry(entry: MinBitmapSegmentEntry) {
        throw NotSupportedException()
    }

    override val nextSegmentOffset get() = _indexOffset + _arrayCount * 2

    companion object {
        private fun getLongArrayCache(): LongArray {
            return longArrayRef.getAndSet(null) ?: LongArray(256)
        }

        private fun releaseLongArrayCache(longArray: LongArray) {
            longArrayRef.compareAndSet(null, longArray)
        }

        private fun getByteArrayCache(): ByteArray {
            return byteArrayRef.getAndSet(null) ?: ByteArray(256)
        }

        private fun releaseByteArrayCache(byteArray: ByteArray) {
            byteArrayRef.compareAndSet(null, byteArray)
        }

        fun trySwitchRoaringArrayFromMinArray(
            buffer: IByteBuffer,
            entry: MinBitmapSegmentEntry,
        ): RoaringArraySegment? {
            val position: Long = entry.position
            val arrayCount = buffer.getByte(position).toInt()
            var allBitCount = 0
            val arraySegmentSpace = arrayCount * 9 + 1
            for (index in 0 until arrayCount) {
                allBitCount += buffer.getLong(position + 2 + index * 9).countOneBits()
                // Each array entry costs 9 bytes (an index byte and a long) plus a 1-byte header,
                // against 2 bytes per set bit plus 2. For example, three longs with 12 set bits
                // take 28 bytes versus 26, so they switch. The loop stops as soon as switching can
                // no longer be smaller.
                if (allBitCount > 256 || arraySegmentSpace <= allBitCount * 2 + 2) {
                    return null
                }
            }
            return if (allBitCount <= 256 && arraySegmentSpace > allBitCount * 2 + 2) {
                // Indexes and longs are copied out before the new segment overwrites the same
                // bytes from position.
                val byteArray: ByteArray = getByteArrayCache()
                val longArray: LongArray = getLongArrayCache()
                for (i in 0 until arrayCount) {
                    byteArray[i] = buffer.getByte(position + 1L + i * 9.toLong())
                    longArray[i] = buffer.getLong(position + 2 + i * 9.toLong())
                }
                val roaringArraySegment = RoaringArraySegment(buffer, position, 0)
                for (i in 0 until arrayCount) {
                    // The index byte is masked so it reads as 0 to 255.
                    roaringArraySegment.update(((byteArray[i].toInt()) and 0xFF), longArray[i])
                }
                roaringArraySegment.force()
                releaseByteArrayCache(byteArray)
                releaseLongArrayCache(longArray)
                roaringArraySegment
            } else null
        }

        fun trySwitchRoaringArrayFromMinBitmap(buffer: IByteBuffer, entry: MinBitmapSegmentEntry) : RoaringArraySegment? {
            val position = entry.position
            val validCount: Int = entry.validCount
            var allBitCount = 0
            val bitmapSpace = validCount * 8
            for (index in 0 until validCount) {
                allBitCount += buffer.getLong(position + index * 8L).countOneBits()
                // This is the same test for a plain bitmap, whose size is validCount * 8 bytes.
                if (allBitCount > 256 || bitmapSpace <= allBitCount * 2 + 2) return null
            }
            return if (allBitCount <= 256 && bitmapSpace > allBitCount * 2 + 2) {
                val longArray: LongArray = getLongArrayCache()
                for (index in 0 until validCount) {
                    longArray[index] = buffer.getLong(position + index * 8L)
                }
                val roaringArraySegment = RoaringArraySegment(buffer, position, 0)
                val frontEmptyCount: Int = entry.frontEmptyCount
                for (index in 0 until validCount) {
                    val value = longArray[index]
                    // Zero longs are skipped because update rejects them, and frontEmptyCount
                    // shifts each index to its real long.
                    if (value != 0L) roaringArraySegment.update(frontEmptyCount + index, longArray[index])
                }
                roaringArraySegment.force()
                releaseLongArrayCache(longArray)
                entry.isBitmap = false
                roaringArraySegment
            } else null
        }

        private val longArrayRef = AtomicReference<LongArray>()
        private val byteArrayRef = AtomicReference<ByteArray>()
    }
}
