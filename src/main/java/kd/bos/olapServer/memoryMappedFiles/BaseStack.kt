/*
 * Keeps an append-only sequence of variable-length records in a stack file's content buffer,
 * addressed by byte position. add hands the current end to addCore, which writes the record and
 * returns the new end, and the start position it returns is the record's handle for get. getCore
 * decodes a record and reports its byte length, which the iterator uses to walk from position 0 to
 * the end. Subclasses can encode lengths with the 7-bit varint helpers. The end position lives in
 * memory until force stores it in the metadata, and add itself never calls resize.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.tools.Res

abstract class BaseStack<E>(private val metadata: StackMetadata) : Iterable<E>, IDataContainer {
    private var _lastPosition = metadata.lastPosition
    private var _buffer: IByteBuffer = metadata.contentBuffer
    private var _capacity = _buffer.capacity

    protected val contentBuffer get() = _buffer

    fun add(value: E): Long {
        val start = _lastPosition
        _lastPosition = addCore(_lastPosition, value)
        return start
    }

    protected abstract fun addCore(position: Long, value: E): Long

    operator fun get(position: Long): E {
        // Bounds only check against the end, so the position must be one returned by add to decode
        // correctly.
        require(0L <= position && position <= _lastPosition)
        return getCore(position).first
    }

    /// <summary>
    /// result: T, byteLength
    /// </summary>
    protected abstract fun getCore(position: Long): Pair<E, Long>

    fun resize(minSize: Long) {
        // Only grows: requests below 1024 bytes get 1024, others get 32 KiB of headroom, e.g. 5000
        // becomes 37768.
        if (minSize > _capacity) {
            val newSize = when {
                minSize < 1024 -> 1024L
                else -> minSize + 1024 * 32
            }
            _buffer = metadata.resize(newSize)
            _capacity = _buffer.capacity
        }
    }

    override fun iterator(): Iterator<E> {
        return IteratorE()
    }

    private inner class IteratorE : Iterator<E> {
        private var _current: Long = 0

        override fun hasNext(): Boolean {
            return _current < _lastPosition
        }

        override fun next(): E {
            val (result, length) = getCore(_current)
            // Advance by the decoded record's length to reach the next record.
            _current += length
            return result
        }
    }

    @Suppress("UNUSED_VARIABLE")
    protected fun write7BitEncodedInt(position: Long, value: Int): Long {
        require(value >= 0)

        var v: Int = value
        var curPosition: Long = position
        // Seven bits per byte, low bits first, high bit set while more follow; e.g. 300 is written
        // as 0xAC then 0x02 and the returned position is two past the start.
        while (v >= 0x80) {
            _buffer.putByte(curPosition++, (v or 0x80).toByte())
            v = v shr 7
        }
        _buffer.putByte(curPosition++, v.toByte())

        return curPosition
    }

    protected fun Read7BitEncodedInt(position: Long): Pair<Int, Long> {
        var count = 0
        var shift = 0

        var b = 0
        var curPosition = position;
        do {
            // At most five bytes are read; a fifth byte still flagged to continue raises an error.
            if (shift == 35) {
                throw Res.getRuntimeException(Res.baseStackException_1, curPosition)
            }

            b = _buffer.getByte(curPosition++).toIntNoNegative()
            count = count or (b and 0x7F shl shift)
            shift += 7
        } while (b and 0x80 != 0)

        // Returns the value and the position just past its last byte.
        return Pair(count, curPosition)
    }

    override fun force() {
        // Publishes the in-memory end so a reopened stack sees every added record.
        metadata.lastPosition = _lastPosition
        metadata.force()
    }

    override fun close() {
        metadata.close()
    }
}
