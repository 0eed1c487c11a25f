/*
 * Same layout and lifecycle as the int array, but for 64-bit longs at eight bytes per entry,
 * offset index*8. Changes live in the metadata-backed buffer and reach the metadata's length and
 * version only through force(). Until then, clone() keeps returning a fresh view at the old stored
 * length.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableArrayLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MutableArrayLong(private val metadata: ArrayMetadata) : IMutableArrayLong, IDataContainer, ICloneable<MutableArrayLong> {
    companion object {
        internal const val entryBytes = 8L
    }
    private var entriesBuffer: IByteBuffer = metadata.contentBuffer
    private var _length: Int = metadata.length
    private var _dirty: Boolean = false
    override operator fun get(index: Int): Long {
        // Int times Long gives a Long offset, so index*8 cannot overflow Int arithmetic.
        return entriesBuffer.getLong(index * entryBytes)
    }
    override operator fun set(index: Int, value: Long) {

        require(0 <= index && index < _length)

        entriesBuffer.putLong(index * entryBytes, value)

        _dirty = true
    }

    override val length: Int
        get() = _length

    override fun resize(newSize: Int) {
        if (newSize > _length) {
            // Example: growing to 10 entries requests 8 times getMinSize(10, 8) bytes. The buffer
            // is swapped only if its capacity is below that.
            val newBytesSize =  entryBytes * metadata.getMinSize(newSize, entryBytes)
            if (entriesBuffer.capacity < newBytesSize) {
                entriesBuffer = metadata.resize(newBytesSize)
            }
            _length = newSize
            _dirty = true
        }
    }

    override fun force() {
        if (_dirty) {
            metadata.length = _length
            metadata.version++
            metadata.force()
            _dirty = false
        }
    }

    override fun close() {
        metadata.close()
    }

    override fun clone(): MutableArrayLong {

        // Same rule as the int array: this object while lengths agree, otherwise a new view at the
        // metadata's stored length.
        return if (_length == metadata.length) this else MutableArrayLong(metadata)
    }
}
