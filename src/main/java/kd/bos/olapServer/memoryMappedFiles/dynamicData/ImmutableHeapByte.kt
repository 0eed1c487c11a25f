/*
 * Reads heap blocks from the content buffer of a HeapByteMetadata. Clones share that metadata, and
 * close closes it.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

open class ImmutableHeapByte(protected val metadata: HeapByteMetadata)
    : IImmutableHeapByte, Closeable, ICloneable<ImmutableHeapByte> {

    protected var bufferReader: IByteBuffer = metadata.contentBuffer

    override fun get(position: Int, buffer: ByteArray): Int {
        // Position 0 is never a block, because list slots use 0 for null.
        require(position > 0)
        val p2 = position.toLong()
        // A length byte of 7 gives len 10, which is read from position+1. When len comes out as
        // 258, the block instead holds a next position and 254 data bytes, and that position is
        // returned negated.
        val len = bufferReader.getByte(p2).toIntNoNegative() + 3
        if (len == 256 + 2) {
            val nextPosition = bufferReader.getInt(p2 + 1)
            bufferReader.getByteArray(p2 + 5, buffer, 0, 254)
            return -nextPosition
        }
        else {
            require(buffer.size >= len) { "存放值的地方的长度(${buffer.size})<值的大小($len)"}
            bufferReader.getByteArray(p2 + 1, buffer, 0, len)
            return len
        }
    }

    override fun clone(): ImmutableHeapByte {
        return ImmutableHeapByte(metadata)
    }

    override fun close() {
        metadata.close()
    }
}
