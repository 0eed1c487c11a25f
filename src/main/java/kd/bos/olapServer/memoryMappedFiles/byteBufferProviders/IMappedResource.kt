/*
 * Maps byte ranges as buffers, defaulting to big-endian order.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

interface IMappedResource {
    fun map(position: Long, size: Long, byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN): IByteBuffer

    fun isFree(): Boolean

    fun delete()
}
