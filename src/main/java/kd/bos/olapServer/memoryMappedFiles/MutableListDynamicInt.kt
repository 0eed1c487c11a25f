/*
 * Appends non-negative ints to a memory-mapped list whose element width grows from one to four
 * bytes as larger values arrive. Each width change opens a new range at the current count, so
 * earlier elements keep their narrower encoding while add writes only into the last range.
 * _maxValue caches the exclusive limit of the current width and decides when resizeBytes runs. The
 * buffer itself grows separately, and the count reaches the metadata only through force.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.dataEntities.DynamicSizeRange
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2.RunLengthMutableListInt
import kd.bos.olapServer.tools.Res

open class MutableListDynamicInt(metadata: DynamicIntMetadata): ImmutableListDynamicInt(metadata), IMutableListInt, IDataContainer {

    private var _lastRange: DynamicSizeRange
    private var _maxValue:Int

    init {
        // An empty list starts with a maximum of -1, so the first add always goes through
        // resizeBytes to pick a width.
        if (this._count == 0) {
            this._maxValue = -1
            this._lastRange = DynamicSizeRange(0, 1, 99, 0)
        } else {
            // A reopened list continues in its last range, whose width sets the limit; for
            // example, a 2-byte range accepts values below 65536.
            this._lastRange = this.ranges[this.ranges.count - 1]
            _maxValue = when (this._lastRange.elementByteSize) {
                1 -> 256
                2 -> 65536
                3 -> 16777216
                4 -> Int.MAX_VALUE
                else -> throw Res.getRuntimeException(Res.commonException_4)
            }
        }
    }

    override fun add(value: Int): Int {
        require(value >= 0)
        if (value >= _maxValue) {
            resizeBytes(value)
        }
        val index = _count
        val bytes = _bytes

        val pos = _lastRange.getElementPosition(index)
        var buffer: IByteBuffer = _buffer
        // Checking four bytes ahead covers the widest element, so no write of any width runs past
        // the end of the buffer.
        if ((pos + 4) > buffer.capacity) {
            resize()
            buffer = _buffer
        }

        when (_lastRange.elementByteSize) {
            1 -> buffer.putByte(pos, value.toByte())
            2 -> buffer.putShort(pos, Bits.reverseBytes(value.toShort()))
            // Three-byte values are written low byte first; for example, 0x012345 becomes the
            // bytes 45, 23, 01.
            3 -> {
                bytes[0] = value.toByte()
                bytes[1] = (value shr 8).toByte()
                bytes[2] = (value shr 16).toByte()
                buffer.putByteArray(pos, bytes, 0, 3)
            }
            4 -> {
                bytes[0] = value.toByte()
                bytes[1] = (value shr 8).toByte()
                bytes[2] = (value shr 16).toByte()
                bytes[3] = (value shr 24).toByte()
                buffer.putInt(pos, Integer.reverseBytes(value))
            }
            else -> throw Res.getRuntimeException(Res.commonException_4)
        }
        _count = index + 1
        return index
    }

    private fun resize() {
        val capacity = _buffer.capacity
        // Grows by at least one 256 KiB segment beyond the current capacity, and
        // RunLengthMutableListInt.getNextCapacity chooses the final size.
        val oneSegmentMaxBytes = 1024L * 256L
        val minCapacity = capacity + oneSegmentMaxBytes
        if (capacity < minCapacity) {
            val newSize = RunLengthMutableListInt.getNextCapacity(minCapacity)
            _buffer = metadata.resize(newSize)
        }
    }

    private fun resizeBytes(value: Int) {
        // Picks the smallest width that holds the value; for example, 300 falls in 256..65535 and
        // needs 2 bytes.
        var elementSize = when (value) {
            in 0..255 -> 1
            in 256..65535 -> 2
            in 65536..16777215 -> 3
            in 16777216..Int.MAX_VALUE -> 4
            else -> throw Res.getRuntimeException(Res.commonException_5, value)
        }

        if (elementSize == _lastRange.elementByteSize) {
            return
        }
        // The new range begins at the current count, so only elements added from now on use the
        // wider size, and the matching start field in the metadata records the same index.
        ranges.add(_count, elementSize)
        _lastRange = ranges[ranges.count - 1]

        when (_lastRange.elementByteSize) {
            1 -> this._maxValue = 256
            2 -> {
                this._maxValue = 65536
                metadata.twoByteStart = this._count
            }
            3 -> {
                this._maxValue = 16777216
                metadata.threeByteStart = this._count
            }
            4 -> {
                this._maxValue = Int.MAX_VALUE
                metadata.fourByteStart = this._count
            }
            else -> throw Res.getRuntimeException(Res.commonException_4)
        }
    }

    override fun force() {
        metadata.count = this._count
        metadata.force()
    }

    override fun close() {
        metadata.close()
    }

    /**
     * There is no version check here: every call builds a new instance over the same metadata.
     */
    override fun clone(): MutableListDynamicInt {
        return MutableListDynamicInt(this.metadata)
    }
}
