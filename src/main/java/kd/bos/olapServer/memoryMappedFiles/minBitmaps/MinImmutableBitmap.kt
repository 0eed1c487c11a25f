package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

open class MinImmutableBitmap(protected val _indexMetadata: ListMetadata
        , protected val _dataMetadata: ListMetadata): IImmutableBitmap, Closeable
        , ICloneable<MinImmutableBitmap> {

    companion object {
        const val segmentLength=256
    }
    protected val _indexes = MinBitmapListSegmentFacade(_indexMetadata)
    protected var _buffer: IByteBuffer = _dataMetadata.contentBuffer
    private val _initVersion = _dataMetadata.version
    private var _lastGetSegment: IMinBitmapSegment? = null
    private var _lastGetSegmentIndex:Int
    private var _lastGetSegmentEntryIndex:Int
    private val _lastGetSegmentEntry = MinBitmapSegmentEntry(-1L, false, 0, 0)

    init {
        _lastGetSegmentIndex = -1
        _lastGetSegmentEntryIndex = -1
    }

    override fun get(index: Int): Long {
        // Each segment covers 256 words. Words outside the range [frontEmptyCount,
        // frontEmptyCount+validCount) read as zero without building the segment. For example, with
        // front 10 and valid 5, only remainders 10..14 are read.
        val segmentIndex = index / segmentLength
        val entry = getSegmentEntry(segmentIndex)
        val remainder = index % segmentLength
        if(remainder in (entry.frontEmptyCount .. (entry.frontEmptyCount + entry.validCount - 1)))
            return getSegment(segmentIndex)[remainder]
        return 0L
    }

    // Caches a single segment, so repeated reads inside one segment reuse the same object.
    protected open fun getSegment(segmentIndex: Int):IMinBitmapSegment {
        var segment = this._lastGetSegment
        if(_lastGetSegmentIndex != segmentIndex || segment == null) {
            segment = buildSegment(getSegmentEntry(segmentIndex))
            _lastGetSegmentIndex = segmentIndex
            _lastGetSegment = segment
        }

        return segment
    }

    protected open fun getSegmentEntry(segmentIndex: Int): MinBitmapSegmentEntry {
        // Reuses one mutable entry. Callers must not keep it across calls with another segment
        // index.
        val entry = _lastGetSegmentEntry
        if(_lastGetSegmentEntryIndex != segmentIndex) {
            _indexes.fillSegmentEntry(segmentIndex, entry)
            _lastGetSegmentEntryIndex = segmentIndex
        }
        return entry
    }

    protected fun buildSegment(entry: MinBitmapSegmentEntry): IMinBitmapSegment {
        return if (entry.isBitmap)
            MinBitmapSegment(this._buffer, entry.position, entry.frontEmptyCount, entry.validCount)
        else
            MinArraySegment.create(this._buffer, entry.position)
    }

    override fun close() {
        this._indexMetadata.close()
        this._dataMetadata.close()
    }

    // The version is captured at construction. A mismatch means the data changed after this
    // instance was built.
    protected fun isDataChanged(): Boolean {
        return _initVersion != this._dataMetadata.version
    }

    protected fun clearCache() {
        _lastGetSegment = null
        _lastGetSegmentIndex = -1
        _lastGetSegmentEntryIndex = -1
    }

    override fun clone(): MinImmutableBitmap {
        // When the data has changed, returns a fresh instance with empty caches over the same
        // metadata; otherwise this instance is shared.
        return if(isDataChanged()) MinImmutableBitmap(_indexMetadata, _dataMetadata) else this
    }
}
