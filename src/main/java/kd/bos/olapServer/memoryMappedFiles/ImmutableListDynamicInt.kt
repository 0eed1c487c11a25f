/*
 * Reads a read-only list of ints from a byte buffer described by DynamicIntMetadata, where each
 * element is packed in 1 to 4 bytes and elements are grouped into ranges by that width. The
 * constructor builds the width ranges from the metadata's start indices. get finds an element's
 * range, then its byte position, and decodes that many bytes with the lowest byte first. batchGet
 * decodes a run with one bulk read when both ends fall in the same range, and otherwise falls back
 * to get per element.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.dataEntities.DynamicSizeRange
import kd.bos.olapServer.dataEntities.DynamicSizeRangeCollection
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.tools.Res

open class ImmutableListDynamicInt(protected val metadata: DynamicIntMetadata) : IImmutableListInt, Closeable, ICloneable<ImmutableListDynamicInt>{
    protected val ranges = DynamicSizeRangeCollection()
    /**
     * Count is copied once from the metadata at construction and is never refreshed here.
     */
    protected var _count: Int = metadata.count
    /**
     * Scratch space for 3- and 4-byte reads, reused by every call instead of allocating.
     */
    protected val _bytes = ByteArray(4)
    init {
        // An empty list skips building, so every index is then rejected by the bounds check in
        // get.
        if(_count > 0){
            ranges.build(metadata.twoByteStart, metadata.threeByteStart, metadata.fourByteStart)
        }
    }

    protected var _buffer: IByteBuffer = metadata.contentBuffer


    override fun get(index: Int): Int {
        require(0 <= index && index < _count)
        // The range supplies both the element's width and its byte position in the buffer.
        val range = ranges.getRange(index)
        return when(range.elementByteSize){
            1 -> _buffer.getByte(range.getElementPosition(index)).toUByte().toInt()
            2 -> {
                // values are stored little-endian, swap the two bytes of the short
                val s = _buffer.getShort(range.getElementPosition(index)).toInt()
                ((s and 0xff) shl 8) or ((s shr 8) and 0xff)
            }
            3 -> get3Byte(range, index)
            4 -> get4Byte(range, index)
            else -> throw Res.getRuntimeException(Res.commonException_4)
        }
    }

    private fun get4Byte(range: DynamicSizeRange, index: Int): Int {
        val bytes = _bytes
        _buffer.getByteArray(range.getElementPosition(index), bytes, 0, range.elementByteSize)

        // Byte 0 is least significant, so bytes 01 00 00 80 decode to 0x80000001, which is
        // negative as an Int.
        return (bytes[3].toUByte().toInt() shl 24) or
                (bytes[2].toUByte().toInt() shl 16) or
                (bytes[1].toUByte().toInt() shl 8) or
                bytes[0].toUByte().toInt()
    }

    private fun get3Byte(range: DynamicSizeRange, index: Int): Int {
        val bytes = _bytes
        _buffer.getByteArray(range.getElementPosition(index), bytes, 0, range.elementByteSize)
        // For example, bytes 01 02 03 decode to 0x030201 = 197121, always a non-negative value.
        return (bytes[2].toUByte().toInt() shl 16) or (bytes[1].toUByte().toInt() shl 8) or bytes[0].toUByte().toInt()
    }


    /**
     * Shared scratch space for bulk reads; a same-range batch reads size times the element width
     * bytes into it.
     */
    private val _batchGetCache = ByteArray(256)
    override fun batchGet(start: Int, end: Int, result: IntArray) {
        // end is inclusive, so start == end reads exactly one element.
        require(0 <= start && start <= end && end < _count)
        val rangeStart = ranges.getRange(start)
        val rangeEnd = ranges.getRange(end)
        // Range identity is compared, so a single bulk read is used only when both ends fall
        // inside one width range.
        if(rangeStart === rangeEnd){
            val position = rangeStart.getElementPosition(start)
            // For example, start 5 and end 9 give size 5, which fills result[0..4].
            val size = end - start + 1
            when(rangeStart.elementByteSize){
                1 -> batchGet1Byte(_batchGetCache, position, size, result)
                2 -> batchGet2Byte(_batchGetCache, position, size, result)
                3 -> batchGet3Byte(_batchGetCache, position, size, result)
                4 -> batchGet4Byte(_batchGetCache, position, size, result)
                else -> throw Res.getRuntimeException(Res.commonException_4)
            }
        }else{
            batchGetOther(start, end, result)
        }
    }

    private fun batchGet1Byte(bytes: ByteArray, position: Long, size: Int, result: IntArray){
        _buffer.getByteArray(position, bytes, 0, size)
        for(i in 0 until size){
            result[i] = bytes[i].toUByte().toInt()
        }
    }

    private fun batchGet2Byte(bytes: ByteArray, position: Long, size: Int, result: IntArray){
        _buffer.getByteArray(position, bytes, 0, size * 2)
        var byteIndex = 0
        for(i in 0 until size){
            // The low byte comes first, so bytes 34 12 decode to 0x1234 = 4660.
            result[i] = (bytes[byteIndex + 1].toUByte().toInt() shl 8) or bytes[byteIndex].toUByte().toInt()
            byteIndex += 2
        }
    }

    private fun batchGet3Byte(bytes: ByteArray, position: Long, size: Int, result: IntArray){
        _buffer.getByteArray(position, bytes, 0, size * 3)
        var byteIndex = 0
        for(i in 0 until size){
            result[i] = (bytes[byteIndex + 2].toUByte().toInt() shl 16) or
                    (bytes[byteIndex + 1].toUByte().toInt() shl 8) or
                    bytes[byteIndex].toUByte().toInt()
            byteIndex += 3
        }
    }

    private fun batchGet4Byte(bytes: ByteArray, position: Long, size: Int, result: IntArray){
        _buffer.getByteArray(position, bytes, 0, size * 4)
        var byteIndex = 0
        for(i in 0 until size){
            result[i] = (bytes[byteIndex + 3].toUByte().toInt() shl 24) or
                    (bytes[byteIndex + 2].toUByte().toInt() shl 16) or
                    (bytes[byteIndex + 1].toUByte().toInt() shl 8) or
                    bytes[byteIndex].toUByte().toInt()
            byteIndex += 4
        }
    }

    private fun batchGetOther(start: Int, end: Int, result: IntArray) {
        var index = 0
        for(i in start..end){
            // Each element is looked up and decoded on its own through get, so a run may cross
            // width boundaries.
            result[index] = this[i]
            index += 1
        }
    }

    override val count: Int
        get() = _count

    override fun close() {
        // Closing releases the metadata, which any clone shares.
        metadata.close()
    }

    override fun clone(): ImmutableListDynamicInt {
        // The clone wraps the same metadata object, so it reads the same buffer but has its own
        // ranges and scratch arrays.
        return ImmutableListDynamicInt(metadata)
    }
}
