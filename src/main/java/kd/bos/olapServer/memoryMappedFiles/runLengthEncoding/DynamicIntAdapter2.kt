/*
 * Keeps each value in a two-byte short; write accepts 0..65535, so 40000 is stored as a negative
 * short and read widens it back through toIntNoNegative.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class DynamicIntAdapter2(start: Int, length: Int): DynamicIntAdapter(start, length, 2) {

    override fun read(buffer: IByteBuffer, pos: Long) = buffer.getShort(pos).toIntNoNegative()

    override fun write(buffer: IByteBuffer, pos: Long, value: Int) {
        require(value in 0..65535)
        buffer.putShort(pos, value.toShort())
    }

}
