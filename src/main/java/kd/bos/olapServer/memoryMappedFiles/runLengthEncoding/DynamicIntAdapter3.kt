/*
 * Keeps each value in three bytes, lowest byte first, for the range 0..16777215, and reuses one
 * scratch array per instance for both read and write.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class DynamicIntAdapter3(start: Int, length: Int) : DynamicIntAdapter(start, length, 3) {

    override fun read(buffer: IByteBuffer, pos: Long): Int {
        val bytes = this._bytes
        buffer.getByteArray(pos, bytes, 0, 3)
        // 70000 is stored as the bytes 112, 17, 1 and is rebuilt as 1 shl 16 or 17 shl 8 or 112.
        return bytes[2].toUByte().toInt() shl 16 or
                (bytes[1].toUByte().toInt() shl 8) or
                bytes[0].toUByte().toInt()
    }

    override fun write(buffer: IByteBuffer, pos: Long, value: Int) {
        require(value in 0..16777215)
        val bytes = this._bytes
        bytes[0] = value.toByte()
        bytes[1] = (value shr 8).toByte()
        bytes[2] = (value shr 16).toByte()
        buffer.putByteArray(pos, bytes, 0, 3)
    }

    private val _bytes = ByteArray(3)
}
