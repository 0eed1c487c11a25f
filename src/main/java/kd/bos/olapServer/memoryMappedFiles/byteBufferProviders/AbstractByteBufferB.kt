package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

/**
 * Reads values stored big-endian: each multi-byte value is byte-reversed after reading, which gives
 * big-endian order on a little-endian host.
 */
internal abstract class AbstractByteBufferB(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBuffer(db, offset, capacity) {
    override fun getChar(position: Long): Char {
        return java.lang.Character.reverseBytes(unsafe.getChar(ix(checkIndex(position, 2))))
    }

    override fun getShort(position: Long): Short {
        return Bits.reverseBytes(unsafe.getShort(ix(checkIndex(position, 2))))
    }

    override fun getInt(position: Long): Int {
        // e.g. stored bytes 00 00 01 02 read as 0x02010000 on a little-endian host and reverse to
        // 0x0102 = 258.
        return Integer.reverseBytes(unsafe.getInt(ix(checkIndex(position, 4))))
    }

    override fun getLong(position: Long): Long {
        return Bits.reverseBytes(unsafe.getLong(ix(checkIndex(position, 8))))
    }
}
