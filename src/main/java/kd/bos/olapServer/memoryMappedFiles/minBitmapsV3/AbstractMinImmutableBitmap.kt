/*
 * Reads a member's bitmap as 256-row segments. For each segment it gets an entry from the index
 * facade, then builds a segment view over either the shared main data buffer or the member's own
 * last-data buffer. get splits a row index into a segment and an offset, then calls
 * getSegmentEntry and getSegment. Each of these keeps only its most recent result, so repeated
 * reads within one segment reuse the same entry and segment objects.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinBitmapSegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinArraySegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry

open class AbstractMinImmutableBitmap<TFacade : MinImmutableListSegmentFacade>(
        protected val memberId: Int, protected val data: MinBitmapData, protected val indexes: TFacade) : IImmutableBitmap, Closeable {
    /**
     * Opened per member at construction and closed in close together with data and indexes, so the
     * instance owns all three.
     */
    protected var _lastDataBuffer = data.getLastDataBuffer(memberId)

    init {
        require(memberId >= 0)
    }

    private var _lastGetSegment: IMinBitmapSegment? = null

    private var _lastGetSegmentIndex = -1

    private var _lastGetSegmentEntryIndex = -1

    /**
     * One mutable entry reused for every lookup; filling it for a new segment overwrites it, so a
     * returned entry holds only until a different segment is requested.
     */
    private val _lastGetSegmentEntry = MinBitmapSegmentEntry(-1, false, 0, 0)

    override operator fun get(index: Int): Long {
        // Example: index 600 gives segment 2 and offset 88; an offset outside the entry's valid
        // window reads as 0 without building the segment.
        val nodeID = index / 256
        val entry = getSegmentEntry(nodeID)
        val currentIndex = index % 256
        var currentRowValue = 0L
        // With frontEmptyCount 10 and validCount 50, only offsets 10 through 59 are read from the
        // segment.
        if (currentIndex >= entry.frontEmptyCount && currentIndex < entry.frontEmptyCount + entry.validCount) {
            currentRowValue = getSegment(nodeID).get(currentIndex)
        }
        return currentRowValue
    }

    protected open fun getSegment(segmentIndex: Int): IMinBitmapSegment {
        var segment = _lastGetSegment
        if (_lastGetSegmentIndex != segmentIndex || segment == null) {
            val entry = getSegmentEntry(segmentIndex)
            segment = buildSegment(entry)
            _lastGetSegmentIndex = segmentIndex
            _lastGetSegment = segment
        }

        return segment
    }

    protected open fun getSegmentEntry(segmentIndex: Int): MinBitmapSegmentEntry {
        if (_lastGetSegmentEntryIndex != segmentIndex) {
            indexes.fillSegmentEntry(segmentIndex, _lastGetSegmentEntry)
            _lastGetSegmentEntryIndex = segmentIndex
        }

        return _lastGetSegmentEntry
    }

    protected fun buildSegment(entry: MinBitmapSegmentEntry): IMinBitmapSegment {
        var position = entry.position
        val bitmap: IByteBuffer
        // these two position markers point into the member's last-data buffer
        when (position) {
            2147483646L -> {
                bitmap = _lastDataBuffer
                position = 0
            }
            2147483647L -> {
                bitmap = _lastDataBuffer
                position = 0x800
            }
            else -> bitmap = data.mainDataBuffer
        }

        // The cached entry's position is rewritten to the offset actually used inside the chosen
        // buffer.
        entry.position = position
        val segment: IMinBitmapSegment = if (entry.isBitmap) MinBitmapSegment(bitmap, position, entry.frontEmptyCount, entry.validCount) else MinArraySegment.create(bitmap, position)


        return segment
    }

    /**
     * Resets both caches so the next lookup refills the entry and rebuilds the segment from
     * indexes.
     */
    protected fun clearCache() {
        _lastGetSegment = null
        _lastGetSegmentIndex = -1
        _lastGetSegmentEntryIndex = -1
    }

    override fun close() {
        _lastDataBuffer.close()
        data.close()
        indexes.close()
    }
}
