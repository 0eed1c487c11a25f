/*
 * Keeps a page-allocation bitmap and two counters in the header of a memory-mapped list-page file.
 * A set bit marks a free page and a clear bit marks a page in use. Every range passed to
 * setFreePage or setUsingPage must end at or before count. tryGetContinuousFreePage finds the
 * first long-enough free run by alternating nextFreePage and nextUsingPage, both of which scan the
 * bitmap as 64-bit words.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

class ListPageMetadata(byteResource: IByteBufferResource, private val headItems: ListPageHeadFieldCollection = ListPageHeadItems) : AbstractMetadata(byteResource, headItems)
{
    constructor(fileName: String, headItems: ListPageHeadFieldCollection = ListPageHeadItems, isReadonly: Boolean = false)
            : this(ByteBufferResource(fileName, isReadonly), headItems)

    private companion object
    {
        private val ListPageHeadItems = ListPageHeadFieldCollection()

        private const val ADDRESS_BITS_PER_WORD = 6
        private const val BITS_PER_WORD = 1 shl ADDRESS_BITS_PER_WORD
        private const val WORD_MASK = -1L

        /**
         * Given a bit index, return word index containing it.
         */
        private fun wordIndex(bitIndex: Int): Int
        {
            return bitIndex shr ADDRESS_BITS_PER_WORD
        }
    }

    /**
     * Places count in 2 bytes, the container count in 1 byte and the bitmap in 8192 bytes (1024
     * longs, 65536 page bits) after the base header. Overriding lastField lets a subclass append
     * fields after the bitmap.
     */
    open class ListPageHeadFieldCollection(fileType: String = "Kingdee Shrek OLAP ListPage") : AbstractHeadFieldCollection(fileType)
    {
        val _countField = super.lastField.add(2)
        val _containerCount = _countField.add(1)
        val _freePageBitmapField = _containerCount.add(1024 * 8)
        override val lastField: FileHeadField get() = _freePageBitmapField
    }

    private val _freePageBitmapOffset = headItems._freePageBitmapField.offset

    /**
     * Read as an unsigned byte, and a stored 0 is treated as 1 and written back, so reading a new
     * header changes the file. The setter keeps only the low 8 bits, so 256 is stored as 0 and
     * later read as 1.
     */
    var containerCount: Int
        get()
        {
            var count = fileHeadBuffer.getByte(headItems._containerCount.offset).toInt() and 0xFF
            if (count == 0)
            {
                containerCount = 1
                count = 1
            }
            return count
        }
        set(value) = fileHeadBuffer.putByte(headItems._containerCount.offset, value.toByte())
    /**
     * Held in two bytes and read unsigned, so it ranges from 0 to 65535, and the setter keeps only
     * the low 16 bits.
     */
    var count: Int
        get() = fileHeadBuffer.getShort(headItems._countField.offset).toInt() and 0xFFFF
        set(value) = fileHeadBuffer.putShort(headItems._countField.offset, value.toShort())

    /**
     * Sets the bits from fromIndex up to but not including fromIndex+count. Kotlin masks Long
     * shift counts to six bits, so shl fromIndex clears the low fromIndex%64 bits, and ushr
     * -toIndex keeps the low toIndex%64 bits, or all 64 when toIndex is a multiple of 64. Example:
     * fromIndex 3 and count 5 give toIndex 8, both in word 0, with masks ...F8 and 0xFF, so bits 3
     * to 7 are set.
     */
    fun setFreePage(fromIndex: Int, count: Int)
    {
        require(count > 0)
        require(fromIndex + count <= this.count)

        val toIndex = fromIndex + count
        val startWordIndex = wordIndex(fromIndex)
        val endWordIndex = wordIndex(toIndex - 1)

        val firstWordMask = WORD_MASK shl fromIndex
        val lastWordMask = WORD_MASK ushr -toIndex
        if (startWordIndex == endWordIndex)
        {
            // Case 1: One word
            setWord(startWordIndex, getWord(startWordIndex) or (firstWordMask and lastWordMask))
        }
        else
        {
            // Case 2: Multiple words
            // Handle first word
            setWord(startWordIndex, getWord(startWordIndex) or firstWordMask)
            // Handle intermediate words, if any
            for (i in startWordIndex + 1 until endWordIndex)
            {
                setWord(i, WORD_MASK)
            }
            // Handle last word (restores invariants)
            setWord(endWordIndex, getWord(endWordIndex) or lastWordMask)
        }
    }

    /**
     * Clears the same range as setFreePage by using the inverted masks and zeroing whole middle
     * words, so those pages read as in use.
     */
    fun setUsingPage(fromIndex: Int, count: Int)
    {
        require(count > 0)
        require(fromIndex + count <= this.count) { "$fromIndex + $count + ${this.count}" }

        val toIndex = fromIndex + count
        val startWordIndex = wordIndex(fromIndex)
        val endWordIndex = wordIndex(toIndex - 1)

        val firstWordMask = WORD_MASK shl fromIndex
        val lastWordMask = WORD_MASK ushr -toIndex
        if (startWordIndex == endWordIndex)
        {
            // Case 1: One word
            setWord(startWordIndex, getWord(startWordIndex) and (firstWordMask and lastWordMask).inv())
        }
        else
        {
            // Case 2: Multiple words
            // Handle first word
            setWord(startWordIndex, getWord(startWordIndex) and firstWordMask.inv())
            // Handle intermediate words, if any
            for (i in startWordIndex + 1 until endWordIndex)
            {
                setWord(i, 0L)
            }
            // Handle last word (restores invariants)
            setWord(endWordIndex, getWord(endWordIndex) and lastWordMask.inv())
        }
    }

    /**
     * Returns the first set bit at or after fromIndex, or -1. The scan covers wordIndex(count)+1
     * words, which is one extra word when count is a multiple of 64, and it returns -1 at once
     * when count is 0.
     */
    private fun nextFreePage(fromIndex: Int): Int
    {
        require(fromIndex >= 0) { "nextFreePage($fromIndex)" }

        var u = wordIndex(fromIndex)
        val wordsInUse = if (count == 0) 0 else wordIndex(count) + 1
        if (u >= wordsInUse)
        {
            return -1
        }

        var word = getWord(u) and (WORD_MASK shl fromIndex)

        while (true)
        {
            if (word != 0L)
            {
                return (u * java.lang.Long.SIZE) + word.countTrailingZeroBits()
            }
            if (++u == wordsInUse)
            {
                return -1
            }
            word = getWord(u)
        }
    }

    /**
     * Runs the same scan over inverted words to find the first clear bit. When the bits past count
     * are clear, a free run that reaches count ends there.
     */
    private fun nextUsingPage(fromIndex: Int): Int
    {
        require(fromIndex >= 0) { "nextFreePage($fromIndex)" }

        var u = wordIndex(fromIndex)
        val wordsInUse = if (count == 0) 0 else wordIndex(count) + 1
        if (u >= wordsInUse)
        {
            return -1
        }

        var word = getWord(u).inv() and (WORD_MASK shl fromIndex)

        while (true)
        {
            if (word != 0L)
            {
                return (u * java.lang.Long.SIZE) + word.countTrailingZeroBits()
            }
            if (++u == wordsInUse)
            {
                return -1
            }
            word = getWord(u).inv()
        }
    }

    /**
     * True only if the free run starting at pageIndex spans at least count pages. Example: with
     * pageIndex 2 and the next used page at 6, there are 4 free pages, so count 3 passes. A result
     * of 0 or -1 from nextUsingPage gives false.
     */
    fun isFreePage(pageIndex: Int, count: Int): Boolean
    {
        val nextUsingIndex = nextUsingPage(pageIndex)
        if (nextUsingIndex > 0)
        {
            val nextFreePageCount = nextUsingIndex - pageIndex
            return nextFreePageCount >= count
        }
        return false
    }

    /**
     * First fit: from each free page it finds where the run ends, returns the start if the run is
     * long enough, and otherwise resumes the search from that end.
     */
    fun tryGetContinuousFreePage(freePageCount: Int): Int
    {
        var start = nextFreePage(0)
        while (start >= 0)
        {
            val end = nextUsingPage(start)
            if (end - start >= freePageCount)
            {
                return start
            }
            start = nextFreePage(end)
        }
        //空闲页很多，但没有足够多的连续空闲页。
        return -1
    }

    /**
     * Multiplies the word index by 8 to get the long's byte offset inside the bitmap, so indexes
     * up to 1023 stay within the field.
     */
    private fun getWord(index: Int): Long = fileHeadBuffer.getLong(_freePageBitmapOffset + index * 8)
    private fun setWord(index: Int, value: Long) = fileHeadBuffer.putLong(_freePageBitmapOffset + index * 8, value)
}
