/*
 * Keeps each value in one byte; write accepts only 0..255, and read widens unsigned, so 200 reads
 * back as 200 rather than -56.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class DynamicIntAdapter1(start: Int, length: Int) : DynamicIntAdapter(start, length, 1) {

    override fun read(buffer: IByteBuffer, pos: Long) = buffer.getByte(pos).toUByte().toInt()

    override fun write(buffer: IByteBuffer, pos: Long, value: Int) {
        require(value in 0..255)
        buffer.putByte(pos, value.toByte())
    }

}
