/*
 * Stores one member's list of 64-bit segment entries in pages taken from a
 * MinMutableVirtualListPage, with 4096 entries per page. For each member, memberIndexes holds a
 * Range of first page index and entry count, packed by toInt64. The constructor reads that Range
 * and maps the member's pages into _buffer, or leaves _buffer null when the count is zero. add
 * appends an entry, allotting a first page or growing by one page when the pages are full, then
 * writes the updated Range back. clone reuses this object while the stored Range still maps to the
 * same pages; otherwise it builds a fresh one over cloned storage.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableArrayLong
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMutableListSegmentInfo

internal open class MinMutableListSegmentInfo(
    private val memberId: Int,
    private val memberIndexes: IMutableArrayLong,
    private val pages: MinMutableVirtualListPage
) : IMutableListSegmentInfo, IDataContainer, ICloneable<MinMutableListSegmentInfo> {

    /**
     * Null while the member has no entries, so get, set, getSegmentIndex and getPosition throw
     * IndexOutOfBoundsException for any index.
     */
    private var _buffer: IByteBuffer? = null

    private var _segmentCount = 0

    private var _pageIndex = 0

    init {
        require(memberId in 0 until 268435456)
        _buffer = tryGetBuffer()
    }

    private fun tryGetBuffer(): IByteBuffer? {
        val info = tryGetPageInfo()
        _segmentCount = info.count
        _pageIndex = info.index
        return if (_segmentCount == 0) null else pages.getBuffer(pageInfo2PageRange(info))
    }

    private fun tryGetPageInfo(): Range {
        return if (memberId >= memberIndexes.length) Range.empty else Range.parseFromInt64(memberIndexes[memberId])
    }

    private fun pageInfo2PageRange(pageInfo: Range): Range {
        val segmentCount = pageInfo.count
        // Pages needed, rounded up: 4096 entries use 1 page, 4097 use 2, and 0 use none.
        val pageCount = if (segmentCount == 0) 0 else ((segmentCount - 1) / PageSegmentSize + 1)
        return Range(pageInfo.index, pageCount)
    }

    override operator fun set(index: Int, value: Long) {
        val buffer = _buffer ?: throw IndexOutOfBoundsException("$index out of bounds(0, ${count})")
        if (index >= count) throw IndexOutOfBoundsException("$index out of bounds(0, ${count})")
        buffer.putLong(index * LongByte, value)
    }

    override fun add(value: Long): Int {
        val segmentCount = _segmentCount
        // 268431360 equals 65535 × 4096.
        if (segmentCount >= 268431360) {
            throw IllegalArgumentException("add($value), segmentCount = ${segmentCount}")
        }
        val buffer = if (_buffer == null) {
            initMember()
        } else if (segmentCount % PageSegmentSize == 0) {
            resizePage()
        } else {
            _buffer!!
        }
        buffer.putLong(segmentCount * LongByte, value)
        _segmentCount++
        memberIndexes[memberId] = Range(_pageIndex, _segmentCount).toInt64()
        return segmentCount
    }

    private fun resizePage(): IByteBuffer {
        val pageRange = pages.resize(pageInfo2PageRange(Range(_pageIndex, _segmentCount)))
        val buffer = pages.getBuffer(pageRange)
        // The previous mapping is replaced because resize may have placed the pages at a new
        // index.
        _buffer?.close()
        _buffer = buffer
        _pageIndex = pageRange.index
        return buffer
    }

    private fun initMember(): IByteBuffer {
        val pageRange = pages.allot()
        val buffer = pages.getBuffer(pageRange)
        _buffer = buffer
        _pageIndex = pageRange.index
        if (memberId >= memberIndexes.length) {
            memberIndexes.resize(memberId + 1)
        }
        return buffer
    }

    override operator fun get(index: Int): Long {
        val buffer = _buffer ?: throw IndexOutOfBoundsException("$index out of bounds(0, $count)")
        if (index >= count) {
            throw IndexOutOfBoundsException("$index out of bounds(0, $count)")
        }
        return buffer.getLong(index * LongByte)
    }

    override fun getSegmentIndex(index: Int): Int {
        val buffer = _buffer ?: throw IndexOutOfBoundsException("$index out of bounds(0, $count)")
        if (index >= count) {
            throw IndexOutOfBoundsException("$index out of bounds(0, $count)")
        }
        // Reads the two bytes at the start of entry index (offset index × 8) and converts them
        // with toIntNoNegative.
        return buffer.getShort((index shl 3).toLong()).toIntNoNegative()
    }

    override fun getPosition(index: Int): Int {
        val buffer = _buffer ?: throw IndexOutOfBoundsException("$index out of bounds(0, $count)")
        if (index >= count) {
            throw IndexOutOfBoundsException("$index out of bounds(0, $count)")
        }
        // Reads four bytes at offset index × 8 + 2, then applies setFalse(31) to drop the flag bit
        // that assembleEntry sets for bitmaps.
        return buffer.getInt((index shl 3) + 2L).setFalse(31)
    }

    override val count: Int
        get() = _segmentCount

    override fun force() {
        (memberIndexes as? IDataContainer)?.force()
        pages.force()
    }

    override fun clone(): MinMutableListSegmentInfo {
        if (_buffer != null) {
            val newInfo = tryGetPageInfo()
            val newPageRange = pageInfo2PageRange(newInfo)
            val currentInfo = Range(_pageIndex, _segmentCount)
            val currentPageRange = pageInfo2PageRange(currentInfo)
            // An equal page range means this object's mapping still covers the member's pages.
            // Only the count is refreshed from memberIndexes, and this same instance is returned.
            if (newPageRange == currentPageRange) {
                _segmentCount = newInfo.count
                return this
            }
        }
        // Otherwise the current mapping is closed and a new object is built over cloned
        // memberIndexes and pages. memberIndexes must implement ICloneable, and its clone must be
        // an IMutableArrayLong; if not, NotSupportedException is thrown.
        _buffer?.close()
        val newMemberIndexes = ((memberIndexes as? ICloneable<*>) ?: throw NotSupportedException("${memberIndexes} not support ICloneable."))
            .clone() as? IMutableArrayLong ?: throw NotSupportedException("${memberIndexes} clone() not override.")
        val newPages = pages.clone()
        return MinMutableListSegmentInfo(memberId, newMemberIndexes, newPages)
    }

    override fun close() {
        _buffer?.close()
        (memberIndexes as? Closeable)?.close()
        pages.close()
    }

    companion object {

        private const val PageSegmentSize = 4096

        private const val LongByte = 8L
    }
}
