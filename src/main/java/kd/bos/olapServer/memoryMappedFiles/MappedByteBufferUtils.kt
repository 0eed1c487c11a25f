/*
 * Extension helpers that release a mapped buffer and zero a buffer's bytes. Direct buffers are
 * zeroed straight through native memory, and other buffers are overwritten in 128-byte chunks.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.nio.ByteBuffer
import java.nio.MappedByteBuffer

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits

fun MappedByteBuffer.close() {
    Bits.jdkAdapter.closeDirectBuffer(this)
}

private val ZeroData = ByteArray(128)
private const val ZeroDataSize = 128
/**
 * A direct buffer is zeroed over its whole capacity through its raw address, and its position and
 * limit stay untouched. Any other buffer is reset with clear() and overwritten, which leaves its
 * position at capacity. Example: capacity 300 gives two 128-byte puts and then one put of 44
 * bytes.
 */
fun ByteBuffer.clearData() {

    if (ByteBufferHelper.directByteBufferClass.isAssignableFrom(javaClass)){
        val address = ByteBufferHelper.addressMethod.invoke(this) as Long
        ByteBufferHelper.unsafeValue.setMemory(address, capacity().toLong(), 0)
    }
    else{
        val lenSource = this.capacity()
        clear()
        for(i in 0 until lenSource / ZeroDataSize)
            put(ZeroData)
        put(ZeroData,0, lenSource % ZeroDataSize)
    }
}
fun ByteBuffer.clearData( start:Int, end:Int) {
    require(0 <= start && start < end)
    require(start <= end && end <= capacity())

    if (ByteBufferHelper.directByteBufferClass.isAssignableFrom(javaClass)){
        val address = ByteBufferHelper.addressMethod.invoke(this) as Long
        ByteBufferHelper.unsafeValue.setMemory(address + start, (end - start).toLong(), 0)
    }
    else{
        // Position ends at end afterwards, and limit must be at least end or the relative puts
        // throw.
        position(start)
        val lenSource = end- start
        for(i in 0 until lenSource / ZeroDataSize)
            put(ZeroData)
        put(ZeroData,0, lenSource % ZeroDataSize)
    }
}
