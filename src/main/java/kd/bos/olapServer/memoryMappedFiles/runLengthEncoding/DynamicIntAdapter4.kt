/*
 * Keeps each value as a four-byte Int; write rejects only negatives, so the whole 0..Int.MAX_VALUE
 * range fits.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class DynamicIntAdapter4(start: Int, length: Int) : DynamicIntAdapter(start, length, 4) {
    override fun read(buffer: IByteBuffer, pos: Long) = buffer.getInt(pos)

    override fun write(buffer: IByteBuffer, pos: Long, value: Int) {
        require(value >= 0)
        buffer.putInt(pos, value)
    }

}
