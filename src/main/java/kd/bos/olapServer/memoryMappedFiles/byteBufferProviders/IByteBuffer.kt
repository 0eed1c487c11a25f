/*
 * Declares a buffer addressed by Long positions, so offsets are not limited to Int range. It
 * offers typed reads and writes, bulk byte-array transfers, copying from another buffer, slicing,
 * flushing, clearing and filling. Being Closeable, it is released with close.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.Closeable

/**
 * 缓冲区，高性能
 */
interface IByteBuffer : Closeable {

    val capacity: Long

    fun getByte(position: Long): Byte

    fun putByte(position: Long, value: Byte)

    fun getChar(position: Long): Char

    fun putChar(position: Long, value: Char)

    fun getShort(position: Long): Short

    fun putShort(position: Long, value: Short)

    fun getInt(position: Long): Int

    fun putInt(position: Long, value: Int)

    fun getLong(position: Long): Long

    fun putLong(position: Long, value: Long)

    /**
     * This overload transfers the whole array, while the overload below takes offset and length
     * within it.
     */
    fun getByteArray(position: Long, value: ByteArray)

    fun putByteArray(position: Long, value: ByteArray)

    fun getByteArray(position: Long, value: ByteArray, offset: Int, length: Int)

    fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int)

    fun copy(position: Long, value: IByteBuffer)

    fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long)

    fun slice(position: Long, size: Long): IByteBuffer

    fun force()

    fun clearData()

    fun clearData(position: Long, size: Long)

    fun fill(position: Long, size: Long, value: Byte)
}
