/*
 * Writable big-endian view. Each multi-byte value is byte-reversed before a raw store at the
 * address ix gives for the checked position, so the stored bytes are big-endian on a little-endian
 * machine. Slices stay writable and share the database.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

internal class MutableMappedByteBufferB(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBufferB(db, offset, capacity), IByteBuffer {
    init {
        // Fails with IllegalArgumentException for a read-only database.
        require(!db.isReadOnly)
    }

    override fun putByte(position: Long, value: Byte) {
        unsafe.putByte(ix(checkIndex(position, 1)), value)
    }

    override fun putChar(position: Long, value: Char) {
        unsafe.putChar(this.ix(this.checkIndex(position, 2)), java.lang.Character.reverseBytes(value))
    }

    override fun putShort(position: Long, value: Short) {
        unsafe.putShort(this.ix(this.checkIndex(position, 2)), Bits.reverseBytes(value))
    }

    override fun putInt(position: Long, value: Int) {
        unsafe.putInt(this.ix(this.checkIndex(position, 4)), Integer.reverseBytes(value))
    }

    override fun putLong(position: Long, value: Long) {
      unsafe.putLong(this.ix(this.checkIndex(position, 8)), Bits.reverseBytes(value))
        }

        override fun slice(position: Long, size: Long): IByteBuffer {
        checkIndex(position, size);
        return MutableMappedByteBufferB(db, offset + position, size)
    }
}
