/*
 * Keeps one member's growable list of 8-byte segment records inside a contiguous run of pages of a
 * MutableListPage. memberIndexes[memberId] holds a packed Range of the member's first page and its
 * record count. The constructor reads that Range and maps the pages into _buffer. add writes a
 * record, first allots or grows pages when needed, and stores the updated Range back. get, set,
 * getSegmentIndex and getPosition access records by index below count, and clone either refreshes
 * this instance or builds a new one over cloned memberIndexes and page.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableArrayLong
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMutableListSegmentInfo

/**
 * 每个元素占 8 字节：
 * segmentIndex : 偏移 0 处的 short
 * position : 偏移 2 处的 int（最高位清零）
 */

open class MinSingleMutableListSegmentInfo(
        private val memberId: Int,
        private val memberIndexes: IMutableArrayLong,
        private val page: MutableListPage
):IMutableListSegmentInfo, IDataContainer, ICloneable<MinSingleMutableListSegmentInfo> {
    companion object {
        /**
         * 4096 records of 8 bytes fill 32 KB, the page size MutableListPage uses, so record i lies
         * in page i / 4096 of the member's run.
         */
        private const val PageSegmentSize = 1024 * 4
        private const val LongByte = 8L
    }

    private var _buffer : IByteBuffer? = null

    /**
     * Record count, read from memberIndexes at construction and advanced by add; count returns it.
     */
    private var _segmentCount : Int = 0

    /**
     * First page of this member's run; it changes when a resize moves the data to another run.
     */
    private var _pageIndex : Int = 0

    init {
        // memberId must be below 2^28; a member with no stored records gets no buffer until its
        // first add.
        require(0 <= memberId && memberId < (1 shl 28))

        _buffer = tryGetBuffer()
    }

    private fun tryGetBuffer () : IByteBuffer? {
        val pageInfo = tryGetPageInfo()

        _segmentCount = pageInfo.count

        _pageIndex = pageInfo.index

        return if (_segmentCount==0) {
            null
        } else {
            page.getBuffer(pageInfo2PageRange(pageInfo))
        }

    }

    private fun tryGetPageInfo () : Range {
        return if (memberId >= memberIndexes.length) {
            Range.empty
        } else {
            Range.parseFromInt64(memberIndexes[memberId])
        }
    }

    private fun pageInfo2PageRange(pageInfo: Range) : Range {
        val segmentCount = pageInfo.count
        // Rounds up to whole pages: 4096 records need 1 page, and 5000 records give (4999 / 4096)
        // + 1 = 2.
        val pageCount = if (segmentCount == 0) 0 else (segmentCount - 1) / PageSegmentSize  + 1
        return Range(pageInfo.index, pageCount)
    }

    /**
     * Overwrites a whole record at byte offset index * 8; throws when index is not below count or
     * no buffer is mapped.
     */
    override fun set(index: Int, value: Long)
    {
        ((if (index < count) _buffer else throw IndexOutOfBoundsException("$index out of bounds(0, $count)"))
                ?: throw IndexOutOfBoundsException("$index out of bounds(0, $count)")).putLong(index * LongByte, value)
    }

    override fun add (value: Long) : Int {
        val segmentIndex = _segmentCount
        // Rejects growth at 0x0fff_f000 records, before any page or buffer is touched.
        if (segmentIndex >= 0x0fff_f000) {
            throw IllegalArgumentException("add($value), segmentCount = $segmentIndex")
        }

        val current = _buffer
        // A null buffer means this is the first record, so one page is allotted; with a buffer, a
        // count that is a multiple of 4096 means the mapped pages are full, so index 4096 grows
        // the run from one page to two.
        val buffer = if (current == null) initMember()
        else if (segmentIndex % PageSegmentSize == 0) resizePage() else current

        buffer.putLong(segmentIndex * LongByte, value)

        ++_segmentCount
        // Stores the page index with the new count after every add, since resizePage may have
        // moved the run to another start page.
        memberIndexes[memberId] = Range(_pageIndex, _segmentCount).toInt64()
        return segmentIndex
    }

    private fun resizePage () : IByteBuffer {
        // Asks the page to extend the current run by one page; the result may start elsewhere, so
        // _pageIndex is replaced, and the old slice is closed only after the new one is mapped.
        val resizeRes = page.resize(pageInfo2PageRange(Range(_pageIndex, _segmentCount)))
        val range = resizeRes
                ?: throw NotSupportedException()
        val newBuffer = page.getBuffer(range)
        _buffer?.close()

        _buffer = newBuffer
        _pageIndex = range.index
        return newBuffer
    }

    private fun initMember () : IByteBuffer {
        val allotRes = page.allot()

        val range = allotRes
                ?: throw NotSupportedException()
        val buffer = page.getBuffer(range)
        _buffer = buffer
        _pageIndex = range.index

        // Grows memberIndexes so that add can store this member's Range at index memberId.
        if (memberId >= memberIndexes.length) {
            memberIndexes.resize(memberId + 1)
        }

        return buffer
    }

    override fun get(index: Int): Long
    {
        val byteIndex = index * LongByte

        // Reads the whole 8-byte record; getSegmentIndex and getPosition read parts of the same
        // record.
        return (if (index < count) _buffer else throw IndexOutOfBoundsException("$index out of bounds(0, $count)"))
                 ?.getLong(byteIndex) ?: throw IndexOutOfBoundsException("$index out of bounds(0, $count)")
    }

    override fun getSegmentIndex(index: Int): Int {
        val byteIndex = index * LongByte

        return ((if (index < count) _buffer else throw IndexOutOfBoundsException("$index out of bounds(0, $count)"))
                ?.getShort(byteIndex) ?: throw IndexOutOfBoundsException("$index out of bounds(0, $count)")).toIntNoNegative()
    }

    override fun getPosition(index: Int): Int {
        val byteIndex = index * LongByte

        return ((if (index < count) _buffer else throw IndexOutOfBoundsException("$index out of bounds(0, $count)"))
                ?.getInt(byteIndex + 2)?: throw IndexOutOfBoundsException("$index out of bounds(0, $count)")).setFalse(31)
    }

    override val count : Int
        get() = _segmentCount

    override fun force()
    {
        // memberIndexes is flushed only when it is an IDataContainer; the page is always flushed.
        val dc = memberIndexes as? IDataContainer
        dc?.force()
        page.force()
    }

    override fun clone () : MinSingleMutableListSegmentInfo{
        // 克隆List数据
        val tmpCache = _buffer
        if (tmpCache != null) {
            // 1. 验证是否需要Resize
            val newInfo = tryGetPageInfo()
            val newPageRange = pageInfo2PageRange(newInfo)

            val page = pageInfo2PageRange(Range(_pageIndex, _segmentCount))

            if (newPageRange == page) {
                //无需Resize
                _segmentCount = newInfo.count
                return this
            }
        }

        // 缓存需要重新分配
        tmpCache?.close()
        // Otherwise memberIndexes must clone into an IMutableArrayLong, or NotSupportedException
        // is thrown; the new instance maps its own buffer in its constructor.
        val top = memberIndexes as? ICloneable<*>
                ?: throw NotSupportedException("$memberIndexes not support ICloneable.")
        val newTop = top.clone() as? IMutableArrayLong
                ?: throw NotSupportedException("$memberIndexes clone() not override.")

        //// 2。 重新分配Page
        val newPage = page.clone()

        // 3. 生产新的SegmentInfo。
        return MinSingleMutableListSegmentInfo(memberId, newTop, newPage)
    }

    /**
     * Closes the mapped slice, memberIndexes when it is Closeable, and the page, which closes its
     * metadata.
     */
    override fun close() {
        _buffer?.close()

        val dc = memberIndexes as? Closeable
        dc?.close()

        page.close()
    }
}
