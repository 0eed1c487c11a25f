/*
 * Owns the header and content mappings of one mapped resource and hands out slices of them,
 * replacing the content mapping when a request no longer fits. The header is mapped once at offset
 * 0, and later requests must ask for the same size. Content requests are rounded up to a 16K
 * minimum or a 4K multiple. _validCapacity tracks the prefix already handed out, and bytes past it
 * are zeroed before a larger slice exposes them. resetBeforeReuse lets a pooled item serve again,
 * force queues flushes, and closeAndDelete closes both mappings and then deletes the file.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer.common.ParallelTaskManager

/**
 * 管理内存映射文件的内存占用，并提供创建映射缓冲区的方法。
 *  <p><br>线程安全： 全部方法均不是线程安全。</br><br/></p>
 * @param _mappedFile 实际用于缓存Buffer的文件内存映射对象
 */
class ResourceCacheItem(private val _mappedFile: IMappedResource) {
    companion object {
        const val IntMax = Int.MAX_VALUE.toLong()
        const val InitMinCapacity = 16 * 1024.toLong()

        private const val Alignment_By_4K = 4096.toLong()
        /**
         * The mask is 4095; its inverse clears the low 12 bits, so adding the mask and then
         * applying the inverse rounds up to a multiple of 4096.
         */
        const val Alignment_By_4K_Mask = Alignment_By_4K - 1
        const val Alignment_By_4K_Mask_INV = Alignment_By_4K_Mask.inv()
    }

    /**
     * Set to header size plus content mapping capacity each time content is remapped;
     * mapContentBuffer uses it to limit how far it zeroes.
     */
    private var _fileLengthCache = -1.toLong()
    private var _fileHeaderLengthCache = -1.toLong()
    /**
     * Length of the content prefix already returned as a slice; a request beyond it triggers
     * zeroing of the gap.
     */
    private var _validCapacity = 0.toLong()
    private var fileHeadBuffer: IByteBuffer? = null
    private var contentBuffer: IByteBuffer? = null
    private var lastTranId = 0.toLong()

    /**
     * 底层文件大小，含文件头字节长度
     */
    val validFileLength: Long
        get() {
            return headBufferSize + _validCapacity
        }

    /**
     * 文件头字节缓冲区大小
     */
    val headBufferSize: Long
        get() {
            return fileHeadBuffer?.capacity ?: (0).toLong()
        }

    /**
     * 文件内容字节缓冲区大小
     */
    val contentBufferSize: Long
        get() {
            return contentBuffer?.capacity ?: (0).toLong()
        }

    /**
     * 复用前重置内部状态
     */
    fun resetBeforeReuse() {
        fileHeadBuffer?.clearData()
        contentBuffer?.let {
            // Only the part of the first 16K not covered by the header is zeroed, e.g. header 4096
            // gives min(capacity, 12288); a header of 16K or more gives 0.
            val contentSize = Math.min(it.capacity, Math.max(InitMinCapacity - headBufferSize, (0).toLong()))
            if (contentSize > 0) {
                it.clearData(0, contentSize)
            }
            _validCapacity = contentSize;
        }
    }

    /**
     * 映射文件头指定大小的缓冲区。
     */
    fun mapFileHeadBuffer(size: Long): IByteBuffer {
        return fileHeadBuffer?.apply {
            // A second call with a different size fails with IllegalArgumentException instead of
            // remapping.
            require(capacity == size)
        } ?: createFileHeadBuffer(size)
    }

    private fun createFileHeadBuffer(size: Long): IByteBuffer {
        val result = _mappedFile.map(0, size)
        fileHeadBuffer = result
        _fileHeaderLengthCache = size
        return result
    }

    private fun calcAlignmentSize(requiredSize: Long, headerSize: Long, defaultMaxValue: Long = IntMax): Long {
        // Example: 24096 rounds to 24576; anything up to 16384 becomes 16384; the result never
        // exceeds IntMax plus headerSize.
        return if (requiredSize <= InitMinCapacity) InitMinCapacity
        else {
            // 向上按4K对齐
            val r = (requiredSize + Alignment_By_4K_Mask) and Alignment_By_4K_Mask_INV
            Math.min(r, defaultMaxValue + headerSize)
        }
    }

    /**
     * 映射缓冲器。
     * @param position 映射的起始偏移量。
     * @param minSize 最小映射缓冲区大小。
     */
    fun mapContentBuffer(position: Long, minSize: Long): IByteBuffer {
        // Example: position 4096 and minSize 20000 give 24576 - 4096 = 20480; minSize 100 gives
        // 16384 - 4096 = 12288.
        val requiredContentSize = calcAlignmentSize(
                requiredSize = position + minSize,
                headerSize = position
        ) - position

        val curBuffer = contentBuffer
        if (curBuffer != null) {
            //切片不大于现有大小。
            val needToClean = requiredContentSize > _validCapacity
            if (needToClean) {
                //有效容量可能为0，但必须要清理因为补零动作是提前做的，需要兼顾新写入的不能全为0的部分
                val endPos = Math.min(requiredContentSize, _fileLengthCache - position)
                if (_validCapacity < endPos) {
                    curBuffer.clearData(_validCapacity, endPos - _validCapacity)
                }
            }

            if (curBuffer.capacity >= requiredContentSize) {
                // The slice always starts at offset 0 of the existing mapping.
                val slice = curBuffer.slice(0, requiredContentSize)
                _validCapacity = requiredContentSize
                return slice
            }
        }

        //1.空指针 2.或现有空间不足
        return createContentBuffer(position, requiredContentSize)
    }

    private fun createContentBuffer(position: Long, minSize: Long): IByteBuffer {
        val result = _mappedFile.map(position, minSize)
        // The old mapping is closed only after the new map call returns, so a failed map leaves
        // the current buffer in place.
        contentBuffer?.close()

        contentBuffer = result
        _validCapacity = minSize
        _fileLengthCache = headBufferSize + result.capacity
        return result.slice(0, minSize)
    }

    /**
     * 强制刷新内存中的所有Buffer到底层文件。
     */
    fun force() {
        // The previous id is passed in and the returned id is kept, so each call hands
        // ParallelTaskManager the id from the call before.
        lastTranId = ParallelTaskManager.put(lastTranId) {
            fileHeadBuffer?.force()
            contentBuffer?.force()
        }
    }

    fun closeAndDelete() {
        fileHeadBuffer?.close()
        contentBuffer?.close()
        _mappedFile.delete()
    }

    var releaseTime = 0.toLong()

    override fun toString(): String {
        return StringBuilder().append("CacheByteBufferResource : ").append(_mappedFile).toString()
    }
}
