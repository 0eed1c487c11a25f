/*
 * Stores a segment as a plain packed array, with element i at _offset + i * elementByteSize and no
 * run compression. get reads one slot through the adapter, add writes the slot after the last one
 * and bumps the count, and batchGet decodes a range with one bulk byte read per width.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.tools.Res

class RunLengthSimpleSegment(buffer: IByteBuffer, offset: Long, currentAdapter: DynamicIntAdapter, count: Int) :
    RunLengthSegment(buffer, offset, currentAdapter, count) {

    private val _intBytes = _currentAdapter.elementByteSize

    override fun get(index: Int): Int {
        require(index in 0 until _count)
        return _currentAdapter.read(_buffer, _offset + index * _intBytes)
    }

    override fun add(value: Int): RunLengthSegment {
        // The new value goes into slot _count, so the segment grows toward nextSegmentOffset, and
        // add returns this.
        _currentAdapter.write(_buffer, _offset + _count * _intBytes, value)
        _count++
        return this
    }

    /**
     * This is the first byte after the last element; for example, offset 100 with a 3-byte adapter
     * and 10 values gives 130.
     */
    override val nextSegmentOffset get() = _offset + _count * _intBytes

    override fun iterator(): Iterator<Int> {
        return ValueIterator()
    }

    override fun createInstance(newAdapter: DynamicIntAdapter): RunLengthSegment {
        // The new segment starts empty at the same offset, so clone refills these bytes using the
        // new width.
        return RunLengthSimpleSegment(_buffer, _offset, newAdapter, 0)
    }

    override fun batchGet(start: Int, end: Int, result: IntArray, destPos: Int)  {
        // end is inclusive, so start 2 and end 5 give 4 values.
        @Suppress("NAME_SHADOWING") val count = end - start + 1
        // The array is sized for the widest 4-byte case and used for all widths.
        val bytes = ByteArray(count * 4)
        val position = _offset + start * _intBytes
        when (_intBytes) {
            1 -> {
                _buffer.getByteArray(position, bytes, 0, count)
                var byteIterationIndex = 0
                repeat(count) {
                    // A single byte is read unsigned, giving 0..255.
                    result[it + destPos] = (bytes[byteIterationIndex].toInt() and 0xFF)
                    byteIterationIndex++
                }
            }
            2 -> {
                _buffer.getByteArray(position, bytes, 0, count * 2)
                var byteIterationIndex = 0
                repeat(count) {
                    // Two bytes are big-endian: the first byte is shifted into the high half.
                    val v = (bytes[byteIterationIndex].toInt() and 0xFF shl 8
                            or (bytes[byteIterationIndex + 1].toInt() and 0xFF))
                    result[it + destPos] = v.toShort().toIntNoNegative()
                    byteIterationIndex += 2
                }
            }
            3 -> {
                _buffer.getByteArray(position, bytes, 0, count * 3)
                var byteIterationIndex = 0
                repeat(count) {
                    // Three bytes are little-endian: bytes 01 02 03 decode to 0x030201.
                    result[it + destPos] = (bytes[byteIterationIndex + 2].toInt() and 0xFF shl 16) or
                            (bytes[byteIterationIndex + 1].toInt() and 0xFF shl 8) or
                            (bytes[byteIterationIndex].toInt() and 0xFF)
                    byteIterationIndex += 3
                }
            }
            4 -> {
                _buffer.getByteArray(position, bytes, 0, count * 4)
                var byteIterationIndex = 0
                repeat(count) {
                    // Four bytes are big-endian, with the first byte as the highest.
                    result[it + destPos] = (bytes[byteIterationIndex].toInt() and 0xFF shl 24) or
                            (bytes[byteIterationIndex + 1].toInt() and 0xFF shl 16) or
                            (bytes[byteIterationIndex + 2].toInt() and 0xFF shl 8) or
                            (bytes[byteIterationIndex + 3].toInt() and 0xFF)
                    byteIterationIndex += 4
                }
            }
            else -> throw Res.getRuntimeException(Res.commonException_4)
        }
    }

    /**
     * Walks indexes from 0 through get, and reads _count on each hasNext call.
     */
    private inner class ValueIterator : IntIterator() {

        private var _i = 0

        override fun nextInt(): Int {
            return get(_i++)
        }

        override fun hasNext(): Boolean {
            return _i in 0 until _count
        }
    }
}
