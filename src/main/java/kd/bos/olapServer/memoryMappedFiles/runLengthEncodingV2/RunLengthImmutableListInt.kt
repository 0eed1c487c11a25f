/*
 * Read-only int list split into segments of 65536 elements, where indexes holds each segment's
 * start position in the shared content buffer and bit 63 of that position marks an array-encoded
 * segment. get and batchGet split a global index into a segment number (index shr 16) and an
 * in-segment position (index and 65535), then delegate to the segment. getSegment caches only the
 * last segment it built. Each segment's element width comes from _ranges, which is built from the
 * metadata's two-, three- and four-byte start points. clone copies only the index list and shares
 * mainMetadata.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IImmutableListLong
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.DynamicIntAdapterCollection
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthArraySegment
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthSegment
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthSimpleSegment

/**
 * 行程编码的int列表
 * @param indexes 每段的起始位置列表
 * @param mainMetadata 共享的行程编码元数据
 */
open class RunLengthImmutableListInt(private val indexes: IImmutableListLong, protected val mainMetadata: RunLengthMetadata) :
    IImmutableListInt, Closeable, ICloneable<RunLengthImmutableListInt> {

    companion object {
        /**
         * 每段元素的个数(2^SegmentIndexMark)
         */
        const val SegmentElementCount = 65536 //2^16

        /**
         * 计算段索引的位移
         */
        const val SegmentIndexMark = 16

        /**
         * 计算段内索引的掩码
         */
        const val IndexMark = SegmentElementCount - 1
    }

    /**
     * Wraps the index metadata in a MutableCanSetListLong to act as the segment start list.
     */
    constructor(indexesMetadata: ListMetadata, mainMetadata: RunLengthMetadata)
            : this(MutableCanSetListLong(indexesMetadata), mainMetadata)

    /**
     * Count and buffer are taken from mainMetadata once, at construction.
     */
    protected var _count = mainMetadata.count
    protected var _buffer: IByteBuffer = mainMetadata.contentBuffer
    protected val _ranges: DynamicIntAdapterCollection = DynamicIntAdapterCollection()
    private var _lastGetSegment: RunLengthSegment? = null
    private var _lastGetSegmentIndex: Int

    init {
        @Suppress("LeakingThis")
        _ranges.build(
            mainMetadata.twoByteStart,
            mainMetadata.threeByteStart,
            mainMetadata.fourByteStart
        )
        // -1 marks an empty cache, because real segment numbers are never negative.
        _lastGetSegmentIndex = -1
    }

    override val count: Int get() = _count

    override operator fun get(index : Int) : Int {
        require(index in 0 until _count)
        // For example, index 70000 maps to segment 1 at position 4464.
        return getSegment(index shr SegmentIndexMark)[index and IndexMark]
    }

    override fun batchGet(start : Int, end : Int, result : IntArray) {
        // end is inclusive, so result must hold at least end - start + 1 values.
        require(0 <= start && start <= end && end < _count)
        require(result.size > end - start)
        val startSegmentIndex: Int = start shr SegmentIndexMark
        val endSegmentIndex = end shr SegmentIndexMark
        if (startSegmentIndex == endSegmentIndex) {
            // Here the values are written starting at result[0].
            getSegment(startSegmentIndex).batchGet(start and IndexMark, end and IndexMark, result)
        } else {
            // For example, start 65530 and end 131080 span segments 0..2: segment 0 gives 6 values
            // at 0, segment 1 gives 65536 at 6, and segment 2 gives 9 at 65542, 65551 in total.
            val size = endSegmentIndex - startSegmentIndex + 1
            var len = 0
            var segment = getSegment(startSegmentIndex)
            segment.batchGet(start and IndexMark, IndexMark, result, len)
            len += SegmentElementCount - (start and IndexMark)
            for (i in 1 until size - 1) {
                segment = getSegment(startSegmentIndex + i)
                segment.batchGet(0, IndexMark, result, len)
                len += SegmentElementCount
            }
            segment = getSegment(startSegmentIndex + size - 1)
            segment.batchGet(0, end and IndexMark, result, len)
            len += (end and IndexMark) + 1
        }
    }

    /**
     * Reads that stay within one segment reuse the cached object, while reads that alternate
     * between two segments rebuild a segment each time.
     */
    protected open fun getSegment(segmentIndex : Int) : RunLengthSegment {
        val lastGetSegment = _lastGetSegment
        if (_lastGetSegmentIndex == segmentIndex && lastGetSegment != null) {
            return lastGetSegment
        }

        val segmentStartPosition = indexes[segmentIndex]
        val newSegment =  buildSegment(segmentIndex, segmentStartPosition)
        _lastGetSegment = newSegment
        _lastGetSegmentIndex = segmentIndex
        return newSegment
    }

    protected fun buildSegment(segmentIndex: Int, segmentStartPosition: Long): RunLengthSegment {
        // Only the segment numbered _count shr 16 is partial and holds _count and 65535 elements;
        // a count of 70000 gives segment 1 a size of 4464.
        val segmentCount = if (_count shr SegmentIndexMark == segmentIndex) {
            _count and IndexMark
        } else SegmentElementCount
        // The adapter depends only on the segment number, so all values in a segment share one
        // width.
        val adapter = _ranges.getRange(segmentIndex)
        // 最高位为1表示数组段
        return if (segmentStartPosition.getBit(63)) {
            // Bit 63 is cleared to recover the actual byte offset.
            RunLengthArraySegment(_buffer, segmentStartPosition.setFalse(63), adapter, segmentCount)
        } else RunLengthSimpleSegment(_buffer, segmentStartPosition, adapter, segmentCount)
    }

    /**
     * After this call, the next getSegment rebuilds its segment from indexes and the current
     * _count.
     */
    protected open fun clearCache() {
        _lastGetSegment = null
        _lastGetSegmentIndex = -1
    }

    /**
     * indexes is closed only when it implements Closeable.
     */
    override fun close() {
        (indexes as? Closeable)?.close()
        mainMetadata.close()
    }

    /**
     * indexes must implement ICloneable and its clone must return an IImmutableListLong, otherwise
     * NotSupportedException is thrown. The copy keeps the same mainMetadata object, so closing
     * either list closes it.
     */
    override fun clone(): RunLengthImmutableListInt {
        val cloneable = indexes as? ICloneable<*>
            ?: throw NotSupportedException("$indexes not support ICloneable.")
        val newIndexes = cloneable.clone() as? IImmutableListLong
            ?: throw NotSupportedException("$indexes clone() not override.")
        return RunLengthImmutableListInt(newIndexes, mainMetadata)
    }
}
