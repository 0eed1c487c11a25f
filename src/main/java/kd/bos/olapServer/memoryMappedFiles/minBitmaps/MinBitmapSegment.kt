/*
 * Stores up to 256 Long values of one segment contiguously at _offset in a byte buffer, 8 bytes
 * per slot, skipping the leading empty slots counted by frontEmptyCount. Values are written in
 * ascending index order through update or addFromArray. fillSegmentEntry then reports the layout
 * for the list entry.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MinBitmapSegment(
    private var _buffer: IByteBuffer,
    private var _offset: Long,
    frontEmptyCount: Int,
    validCount: Int
) : IMinBitmapSegment {
    private var _frontEmptyCount = 0
    private var _validCount = 0

    override fun update(index: Int, value: Long): IMinBitmapSegment {
        require(index in 0..255)
        if (_validCount == 0) {
            _frontEmptyCount = index
        }
        // Example: update(5, x) on an empty segment sets the front to 5 and writes at _offset;
        // update(8, y) then writes at _offset + 24 and makes validCount 4.
        _buffer.putLong(_offset + (index - _frontEmptyCount) * 8, value)
        _validCount = index - _frontEmptyCount + 1
        return this
    }

    override fun get(index: Int): Long { // index 为 0 - 255的范围
        // Slots before the front or past the valid range read as 0.
        return if (index - _frontEmptyCount < 0 || index - _frontEmptyCount >= _validCount) {
            0
        } else _buffer.getLong(_offset + (index - _frontEmptyCount) * 8)
    }

    fun addFromArray(indexes: IntArray, items: LongArray, size: Int) {
        // Gaps and the tail are zero-filled only while the used bytes stay below size * 9 + 1. For
        // example, size 2 with indexes [0, 3] gives a budget of 19, so zeros go to slots 1 and 2
        // and no tail is padded.
        val arrayByteSize = size * 9 + 1
        update(indexes[0], items[0]) // 至少需要把第0项写入到文件。
        var usingByteSize = 8
        var frontIndex = indexes[0] + 1
        // 填充1 - size中的空后面的部分。
        for (i in 1 until size) {
            for (j in frontIndex until indexes[i]) {
                if (usingByteSize < arrayByteSize) {
                    _buffer.putLong(_offset + (j - _frontEmptyCount) * 8, 0)
                    usingByteSize += 8
                } else {
                    break
                }
            }
            update(indexes[i], items[i])
            usingByteSize = _validCount * 8 // 计算有效的字节数。
            frontIndex = indexes[i] + 1
        }
        if (usingByteSize < arrayByteSize) { // 需要填充最后的部分。
            var offset = _offset + _validCount * 8
            while (usingByteSize < arrayByteSize) {
                _buffer.putLong(offset, 0)
                offset += 8
                usingByteSize += 8
            }
        }
    }

    override fun force() {}
    override fun fillSegmentEntry(entry: MinBitmapSegmentEntry) {
        entry.position = _offset
        entry.isBitmap = true
        entry.frontEmptyCount = _frontEmptyCount
        entry.validCount = _validCount
    }

    override val nextSegmentOffset: Long get() { // 返回下一个要写入的offset。
        return _offset + _validCount * 8
    }

    /**
     * This block runs after the field initializers, so it replaces their zeros with the
     * constructor values.
     */
    init {
        _frontEmptyCount = frontEmptyCount
        _validCount = validCount
    }
}
