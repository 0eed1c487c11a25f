/*
 * Read-only little-endian buffer view over a MappedDatabase. Each write, copy and force call
 * throws ReadOnlyBufferException, and slice yields another read-only view on the same database, so
 * the underlying memory can only be read through it.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ReadOnlyBufferException

internal class ImmutableMappedByteBufferL(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBufferL(db, offset, capacity), IByteBuffer {
    init {
        // Throws IllegalArgumentException for a writable database; MappedDatabase.create chooses
        // this class only for read-only databases with a non-big-endian order.
        require(db.isReadOnly)
    }

    override fun putByte(position: Long, value: Byte) {
        throw ReadOnlyBufferException()
    }

    override fun putChar(position: Long, value: Char) {
        throw ReadOnlyBufferException()
    }

    override fun putShort(position: Long, value: Short) {
        throw ReadOnlyBufferException()
    }

    override fun putInt(position: Long, value: Int) {
        throw ReadOnlyBufferException()
    }

    override fun putLong(position: Long, value: Long) {
        throw ReadOnlyBufferException()
    }

    override fun putByteArray(position: Long, value: ByteArray) {
        throw ReadOnlyBufferException()
    }

    override fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        throw ReadOnlyBufferException()
    }

    override fun copy(position: Long, value: IByteBuffer) {
        throw ReadOnlyBufferException()
    }

    override fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long) {
        throw ReadOnlyBufferException()
    }

    override fun slice(position: Long, size: Long): IByteBuffer {
        // The range is checked first, then the slice begins at offset + position; e.g. offset 64
        // sliced with (8, 32) covers database bytes 72 to 103.
        checkIndex(position, size);
        return ImmutableMappedByteBufferL(db, offset + position, size)
    }

    override fun force() {
        throw ReadOnlyBufferException()
    }
}
