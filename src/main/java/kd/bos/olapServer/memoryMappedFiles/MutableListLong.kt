/*
 * Stores a list of longs compactly in a memory-mapped buffer by keeping only the span from the
 * first to the last non-zero value. Leading zeros are counted in _start, and trailing zeros are
 * counted in _emptyCount, so neither uses buffer space. Reads outside the stored span return 0.
 * The three counters stay in memory until force copies them to the metadata. The GetValidValues
 * overloads wrap the list as a bitmap in a ValidValueIterator over the requested indexes.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.collections.IIndexValueIterator
import kd.bos.olapServer.collections.IMutableListLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.query.ValidValueIterator
import kd.bos.olapServer.tools.Res

import kotlin.collections.IntIterator
import kotlin.ranges.IntRange

class MutableListLong(private val metadata: ListMetadata): IMutableListLong, IImmutableBitmap, IDataContainer {
    private var _start: Int
    private var _validCount: Int
    private var _emptyCount: Int
    private var entriesBuffer: IByteBuffer
    private var _validCapacity: Int

    init {
        this._start = this.metadata.start
        this._validCount = this.metadata.validCount
        this._emptyCount = this.metadata.emptyCount
        this.entriesBuffer = this.metadata.contentBuffer
        this._validCapacity = AbstractMetadata.getCapacityFromByteBuffer(this.entriesBuffer.capacity, entryBytes)
        require(this._validCapacity >= this._validCount)
    }

    override operator fun get(index: Int): Long {
        require(index >= 0)
        val realIndex = index - this._start
        // For example, with _start 2 and _validCount 3, index 1 gives realIndex -1 and returns 0,
        // while index 4 reads slot 2.
        return if (realIndex < 0 || realIndex >= this._validCount) 0 else this.entriesBuffer.getLong(realIndex * entryBytes)
    }

    override val count: Int get() {
        return this._start + this._validCount + this._emptyCount
    }

    /**
     * Trace of adding 0, 0, 5, 0, 7: _start becomes 2; 5 goes to slot 0; the third 0 raises
     * _emptyCount to 1; then 7 folds that empty slot into the valid run and is written at slot 2,
     * leaving count 5.
     */
    override fun add(value: Long): Int {
        if (value == 0L) {
            if (this._validCount == 0) {
                this._start += 1
            }
            else{
                this._emptyCount += 1
            }
        } else {
            // The folded trailing slots are not written here, so their stored values are whatever
            // the buffer already holds.
            this._validCount += this._emptyCount
            this._emptyCount = 0
            if (this._validCount >= this._validCapacity) {
                this.resize(this.metadata.getMinSize(this._validCount + 1, entryBytes))
            }
            this.entriesBuffer.putLong(this._validCount * entryBytes, value)
            this._validCount += 1
        }
        return count - 1
    }

    private fun resize(newCapacity: Int) {
        // Rejects growth where the leading offset plus the stored slots would pass Int.MAX_VALUE
        // indexes.
        if (this._start.toLong() + newCapacity > Int.MAX_VALUE) {
            throw Res.getIndexOutOfBoundsException(Res.abstractMetadataException_3, this._start.toLong() + newCapacity)
        } else {
            if (newCapacity > this._validCapacity) {
                this.entriesBuffer = this.metadata.resize(newCapacity * 8L)
                this._validCapacity = AbstractMetadata.getCapacityFromByteBuffer(this.entriesBuffer.capacity, entryBytes)
            }
        }
    }

    private val last: Int
        get() = this._start + this._validCount - 1

    override fun force() {
        this.metadata.start = this._start
        this.metadata.validCount = this._validCount
        this.metadata.emptyCount = this._emptyCount
        this.metadata.force()
    }

    override fun close() {
        this.metadata.close()
    }

    fun GetValidValues(indexIterator: IntIterator): IIndexValueIterator {
        return ValidValueIterator(this as IImmutableBitmap, indexIterator)
    }

    fun GetValidValues(indexRange: IntRange): IIndexValueIterator {
        return ValidValueIterator(this as IImmutableBitmap, indexRange.iterator())
    }

    /**
     * Defaults come from the metadata, which matches the in-memory counters only after force. The
     * range is then clamped up to the metadata start and down to the last stored index.
     */
    fun GetValidValues(start: Int = this.metadata.start, last: Int = this.metadata.last): IIndexValueIterator {
        require(start <= this.metadata.count)
        return this.GetValidValues(
            IntRange(
                if (start > this.metadata.start) start else this.metadata.start,
                if (last < this.last) last else this.last
            ).iterator()
        )
    }

    companion object {
        const val entryBytes = 8L
    }
}
