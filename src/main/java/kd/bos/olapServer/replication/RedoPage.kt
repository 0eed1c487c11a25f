/*
 * Wraps an 8 KiB heap buffer as a redo page whose 22-byte header is read at absolute offsets: LSN
 * at 0 (pageLSN and LSN both read it), version at 8, a byte at 9, timestamp at 10, CRC at 18 and
 * length at 20.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer

abstract class RedoPage {
    val buffer: ByteBuffer = ByteBuffer.allocate(bufferSize)
    /**
     * Bytes written so far, taken from the buffer position.
     */
    val size: Int
        get() = buffer.position()
    val pageLSN: Long
        get() = buffer.getLong(0)
    val LSN: Long
        get() = buffer.getLong(0)
    val version: Byte
        get() = buffer.get(8)
    val reversed: Byte
        get() = buffer.get(9)
    val timestamp: Long
        get() = buffer.getLong(10)
    val CRC: Short
        get() = buffer.getShort(18)
    val len: Short
        get() = buffer.getShort(20)

    companion object {
        const val bufferSize = 8 * 1024
        const val pageHeadSize = 22
    }
}
