/*
 * Writable little-endian view that stores each value in native order without byte swapping, after
 * checkIndex checks the position against the width of the value (1, 2, 4 or 8 bytes).
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

internal class MutableMappedByteBufferL(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBufferL(db, offset, capacity), IByteBuffer {
    init {
        // Rejects read-only databases with IllegalArgumentException.
        require(!db.isReadOnly)
    }

    override fun putByte(position: Long, value: Byte) {
    unsafe.putByte(ix(checkIndex(position, 1)), value)
    }

    override fun putChar(position: Long, value: Char) {
    unsafe.putChar(this.ix(this.checkIndex(position, 2)), value)
        }

        override fun putShort(position: Long, value: Short) {
      unsafe.putShort(this.ix(this.checkIndex(position, 2)), value)
    }

    override fun putInt(position: Long, value: Int) {
      unsafe.putInt(this.ix(this.checkIndex(position, 4)), value)
    }

    override fun putLong(position: Long, value: Long) {
        unsafe.putLong(this.ix(this.checkIndex(position, 8)), value)
    }

    override fun slice(position: Long, size: Long): IByteBuffer {
        // The slice starts at offset + position and stays writable on the same database.
        checkIndex(position, size);
        return MutableMappedByteBufferL(db, offset + position, size)
    }
}
