/*
 * Presents a MinArraySegment through bitwise inversion, so a bitmap whose longs are mostly all
 * ones can be kept as a short list of the longs that are not. Writes invert the value before
 * passing it on, and reads invert what comes back. Longs equal to -1 are dropped on write. The
 * companion decides from a bitmap entry whether the inverted form is smaller, rewrites the entry's
 * bytes in place, clears the leftover tail and flags the header byte. One shared LongArray is lent
 * out through an AtomicReference to hold the old longs during that rewrite.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MinInvArraySegment(buffer: IByteBuffer, offset: Long, arrayCount: Int) :
    IMinBitmapSegment {
    private val _realSegment: MinArraySegment = MinArraySegment(buffer, offset, arrayCount)

    val arrayCount: Int
        get() = _realSegment.arrayCount

    override fun update(index: Int, value: Long): IMinBitmapSegment {
        if (value != -1L) _realSegment.update(index, value.inv())
        return this
    }

    override fun get(index: Int): Long {
        return _realSegment[index].inv()
    }

    override fun force() {
        throw NotSupportedException()
    }

    override fun fillSegmentEntry(entry: MinBitmapSegmentEntry) {
        throw NotSupportedException()
    }

    override val nextSegmentOffset: Long
        get() = _realSegment.nextSegmentOffset

    companion object {
        // 复用单个缓存数组，避免频繁分配；取走时置空，无需加锁
        private fun getLongArrayCache(): LongArray {
            // The slot is emptied while the array is in use, so a concurrent caller gets a fresh
            // 256-long array instead of sharing one; 256 is 64 * 4, the most longs a segment is
            // filled with here.
            return longArrayRef.getAndSet(null) ?: LongArray(256)
        }

        private fun releaseLongArrayCache(longArray: LongArray) {
            // The array is put back only if the slot is still empty; otherwise it is simply
            // dropped.
            longArrayRef.compareAndSet(null, longArray)
        }

        fun trySwitchInvArraySegment(
            buffer: IByteBuffer,
            entry: MinBitmapSegmentEntry,
        ): MinInvArraySegment? {
            val negativeOneCount = getNegativeOneCount(buffer, entry.position, entry.validCount)
            val bitmapSize = entry.validCount * 8
            // Each long that is not all ones costs 9 bytes, plus one header byte. For example,
            // validCount 256 with 250 full longs gives 6 * 9 + 1 = 55 bytes against 2048, so the
            // segment switches. Fewer than 128 remaining longs are required because the count must
            // fit in 7 bits of the header byte.
            val invArraySize = (64 * 4 - negativeOneCount) * 9 + 1
            return if (0 <= (64 * 4 - negativeOneCount) && (64 * 4 - negativeOneCount) < 128 && bitmapSize > invArraySize) switchMinInvArraySegment(
                buffer,
                entry
            ) else null
        }

        private fun switchMinInvArraySegment(
            buffer: IByteBuffer, entry: MinBitmapSegmentEntry
        ): MinInvArraySegment {
            val validCount = entry.validCount
            val position = entry.position
            val frontEmptyCount = entry.frontEmptyCount
            val invArraySegment = MinInvArraySegment(buffer, position, 0)
            // The old longs are copied out first because the inverted segment is written over the
            // same bytes starting at position.
            val arrayLong = getLongArrayCache()
            (0 until validCount).forEach{ arrayLong[it] = buffer.getLong(position + it * 8) }
            (0 until frontEmptyCount).forEach{ invArraySegment.update(it, 0L) }
            (0 until validCount).forEach{ invArraySegment.update((it + frontEmptyCount), arrayLong[it]) }
            // Slots outside the valid range are written as 0, which the inversion stores as -1, so
            // they read back as 0.
            releaseLongArrayCache(arrayLong)
            (frontEmptyCount + validCount until 64 * 4).forEach{ invArraySegment.update(it, 0L) }
            // Bytes from the end of the new segment to the end of the old bitmap data are zeroed.
            val start = invArraySegment.nextSegmentOffset
            val end = position + (validCount * 8)
            if (start <= end) {
                buffer.clearData(start, end - start)
            }
            entry.isBitmap = false
            invArraySegment.arrayCount.also {
                require(0 <= it && it < 128)
                // Bit 0x80 marks the header byte as inverted, which is why the count must stay
                // below 128.
                buffer.putByte(position, (it or 0x80).toByte())
            }
            return invArraySegment
        }

        private fun getNegativeOneCount(buffer: IByteBuffer, position: Long, validCount: Int): Int {
            var negativeOneCount = 0
            (position until position + validCount * 8 step 8).forEach {
                val v = buffer.getLong(it)
                if (v == -1L) {
                    negativeOneCount++
                }
            }
            return negativeOneCount
        }
        private val longArrayRef = AtomicReference<LongArray>()
    }
}
