/*
 * Reads a list of Ints stored in segments of 65536 elements each. The indexes list maps a segment
 * number to that segment's start position in the content buffer. The adapter ranges, built from
 * the metadata's two-, three- and four-byte start values, give each segment its element width. get
 * splits an index into a segment number and an offset, and getSegment builds the segment object,
 * keeping only the most recently built one so that repeated reads within a segment reuse it.
 * _count, _buffer, getSegment and clearCache are protected or open so that a subclass can grow the
 * list and replace the buffer.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableListInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal open class RunLengthImmutableListInt
    (
    private val indexes: IImmutableListInt, //segment start positions, bit 31 marks an array segment
    protected val mainMetadata: RunLengthMetadata
)
    : IImmutableListInt, Closeable, ICloneable<RunLengthImmutableListInt> {

    // Both start from the metadata and are vars so that a subclass can change the count and swap
    // in a resized buffer.
    protected var _count: Int = mainMetadata.count
    protected var _buffer: IByteBuffer = mainMetadata.contentBuffer
    protected val _ranges: DynamicIntAdapterCollection
    private var _lastGetSegment: RunLengthSegment? = null
    // -1 means no segment is cached; it has no initializer, so init sets it.
    private var _lastGetSegmentIndex: Int

    init {
        _ranges = DynamicIntAdapterCollection()
        _ranges.build(mainMetadata.twoByteStart, mainMetadata.threeByteStart, mainMetadata.fourByteStart)
        _lastGetSegmentIndex = -1

    }

    constructor(indexesMetadata: ListMetadata, mainMetadata: RunLengthMetadata)
            : this(MutableListInt(indexesMetadata), mainMetadata)

    override val count: Int
        get() = _count

    override fun get(index: Int): Int {
        require(index in 0 until _count)
        // For example, index 70000 gives segment 1 and offset 70000 - 65536 = 4464.
        val i = index / SegmentElementCount
        val seg = getSegment(i)
        return seg.get(index % SegmentElementCount)
    }

    protected open fun getSegment(segmentIndex: Int): RunLengthSegment {
        var seg = _lastGetSegment
        // The cache holds a single segment, so alternating reads between two segments rebuild the
        // segment on every call.
        if (_lastGetSegmentIndex == segmentIndex && seg != null) {
            return seg
        }
        val segmentStartPosition = indexes[segmentIndex]
        seg = buildSegment(segmentIndex, segmentStartPosition)
        _lastGetSegment = seg
        _lastGetSegmentIndex = segmentIndex
        return seg
    }

    protected fun buildSegment(segmentIndex: Int, segmentStartPosition: Int): RunLengthSegment {
        // Only the final segment can be partial: with _count 70000, segment 1 holds 70000 % 65536
        // = 4464 elements, and every earlier segment holds 65536.
        val segmentCount = if (_count / SegmentElementCount == segmentIndex) {
            _count % SegmentElementCount
        } else {
            SegmentElementCount
        }
        val adapter = _ranges.getRange(segmentIndex)
        // The flag bit picks the segment kind and is cleared with setFalse before the value is
        // used as a byte offset.
        return if (segmentStartPosition.getBit(31)) {
            RunLengthArraySegment(_buffer, segmentStartPosition.setFalse(31).toLong(), adapter, segmentCount)
        } else {
            RunLengthSimpleSegment(_buffer, segmentStartPosition.toLong(), adapter, segmentCount)
        }
    }

    protected open fun clearCache() {
        _lastGetSegment = null
        _lastGetSegmentIndex = -1
    }

    override fun close() {
        // The indexes list is closed only when it is Closeable; the metadata is always closed.
        if (indexes is Closeable) {
            (indexes as Closeable).close()
        }
        mainMetadata.close()
    }

    override fun clone(): RunLengthImmutableListInt {
        // The new list gets the cloned indexes but the same mainMetadata object as this one.
        if (indexes is ICloneable<*>) {
            val newIndexes = indexes.clone() as? IImmutableListInt
                    ?: throw NotSupportedException("$indexes clone() not override.")
            return RunLengthImmutableListInt(newIndexes, mainMetadata)
        }
        throw NotSupportedException("$indexes not support ICloneable.")
    }

    companion object {
        /**
         * Number of elements per segment; every index-to-segment split in both list classes
         * divides by it.
         */
        const val SegmentElementCount = 65536
    }
}
