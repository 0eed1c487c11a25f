package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

/**
 * Reads values as they lie in memory, which is little-endian on a little-endian host.
 */
internal abstract class AbstractByteBufferL(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBuffer(db, offset, capacity) {
    override fun getChar(position: Long): Char {
        return unsafe.getChar(ix(checkIndex(position, 2)))
    }

    override fun getShort(position: Long): Short {
        return unsafe.getShort(ix(checkIndex(position, 2)))
    }

    override fun getInt(position: Long): Int {
        // e.g. stored bytes 02 01 00 00 read as 0x0102 = 258 on a little-endian host; checkIndex
        // tests bounds, not alignment.
        return unsafe.getInt(ix(checkIndex(position, 4)))
    }

    override fun getLong(position: Long): Long {
        return unsafe.getLong(ix(checkIndex(position, 8)))
    }
}
