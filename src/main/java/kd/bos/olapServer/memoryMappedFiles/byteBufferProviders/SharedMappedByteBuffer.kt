/*
 * Slices one shared mapped buffer into views of its leading bytes and counts how many views are
 * still out, so the owner can tell from isActive whether the region is in use. Each create raises
 * the count, and each matching tryRelease lowers it.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.MappedByteBuffer

import kd.bos.olapServer.tools.Res

/**
 * 共享文件头，把内存切分
 */
class SharedMappedByteBuffer(
        private val realBuffer: MappedByteBuffer
) {
    //占用关系
    private var activeCount = 0

    val capacity: Int
        get() = realBuffer.capacity()

    fun create(size: Int): MappedByteBuffer =
            if (0 <= size && size <= realBuffer.capacity()) {
                // clear resets position and limit on the shared buffer, so the slice covers
                // exactly bytes 0 until size.
                realBuffer.clear()
                realBuffer.position(0)
                realBuffer.limit(size)

                val buffer = realBuffer.slice() as MappedByteBuffer
                activeCount++
                buffer
            } else {
                throw Res.getIndexOutOfBoundsException(Res.commonException_2, size, realBuffer.capacity())
            }

    fun tryRelease(buffer: MappedByteBuffer, createBy: Any?): Boolean {
        // Matching is by identity: only views created from this exact realBuffer are released and
        // counted down.
        val match = createBy === realBuffer
        if (match) {
            buffer.limit(buffer.capacity())
            activeCount--
        }

        return match
    }

    val isActive: Boolean
        get() = activeCount > 0
}
