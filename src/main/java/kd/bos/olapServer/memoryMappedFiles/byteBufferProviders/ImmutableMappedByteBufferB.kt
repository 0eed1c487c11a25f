/*
 * Read-only big-endian buffer view over a MappedDatabase. Every put, copy and force call throws
 * ReadOnlyBufferException, and slice returns another read-only view of the same database, so reads
 * are the only operations that reach the memory.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ReadOnlyBufferException

internal class ImmutableMappedByteBufferB(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBufferB(db, offset, capacity), IByteBuffer {
    init {
        // Construction fails with IllegalArgumentException unless the database is read-only;
        // MappedDatabase.create picks this class only when isReadOnly is true.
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
        // Once checkIndex accepts the range, the slice starts at offset + position; e.g. a view at
        // offset 100 sliced with (20, 16) covers database bytes 120 to 135.
        checkIndex(position, size);
        return ImmutableMappedByteBufferB(db, offset + position, size)
    }

    override fun force() {
        throw ReadOnlyBufferException()
    }
}
