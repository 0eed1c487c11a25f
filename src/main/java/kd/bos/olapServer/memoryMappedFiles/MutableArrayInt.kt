/*
 * Fixed-length array of 32-bit ints held in an ArrayMetadata content buffer, four bytes per entry
 * at offset index*4. set and resize only mark the array dirty. force() then copies the length into
 * the metadata, bumps its version and flushes it, so the metadata's stored length lags until force
 * is called. clone() compares against that stored length.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MutableArrayInt(private  val metadata: ArrayMetadata) : IMutableArrayInt, IDataContainer, ICloneable<MutableArrayInt> {
    companion object {
        internal const val entryBytes = 4L
    }
    private var entriesBuffer: IByteBuffer = metadata.contentBuffer
    private var _length: Int = metadata.length
    private var _dirty: Boolean = false
    override operator fun get(index: Int): Int {

        require(0 <= index && index < _length)

        return entriesBuffer.getInt(index * entryBytes)
    }
    override operator fun set(index: Int, value: Int) {

        require(0 <= index && index < _length)

        entriesBuffer.putInt(index * entryBytes, value)

        _dirty = true
    }


    override val length: Int
        get() = _length

    override fun resize(newSize: Int) {
        if (newSize > _length) {
            // The metadata rounds the entry count up through getMinSize, and that count is
            // converted to bytes. The buffer is replaced only when its capacity is short, but the
            // length grows either way. A newSize at or below the current length is ignored.
            val newBytesSize = entryBytes * metadata.getMinSize(newSize, entryBytes)
            if (entriesBuffer.capacity < newBytesSize) {
                entriesBuffer = metadata.resize(newBytesSize)
            }

            _length = newSize
            _dirty = true
        }
    }

    override fun fill(value: Int) {
       
        when (value) {
            -1 -> entriesBuffer.fill(0, _length * entryBytes, 255.toByte())
            0 -> entriesBuffer.clearData()
            else -> for (i in 0 until _length) {
                entriesBuffer.putInt(i * entryBytes, value)
            }
        }
    }

    override fun force() {
        
        // Nothing is written unless set or resize ran since the last flush. Each flush that has
        // changes raises the metadata version by one.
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
    override fun clone(): MutableArrayInt {
        // Returns this object when its length matches the one the metadata last stored. Otherwise
        // it builds a new instance, which starts at the stored length, not the unflushed one.
        return if (_length == metadata.length) this else MutableArrayInt(metadata)
    }


}
