/*
 * Pairs an append-only main data file with a last-data file in which each member owns a fixed slot
 * of two 2048-byte segments. Callers fill segments through slices from getLastDataBuffer and zero
 * them with clearSegment. startCopySegment appends a segment to main data and returns its offset.
 * Both files grow on demand.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MinBitmapData internal constructor(private val mainData: MainDataMetadata, private val lastData: LastDataMetadata)
    : ICloneable<MinBitmapData> {
    private var _mainDataBuffer: IByteBuffer =mainData.contentBuffer
    private var _lastDataBuffer: IByteBuffer =lastData.contentBuffer


    /**
     * Example: member 3's slot starts at 12288, so the buffer must hold 16384 bytes before the
     * 4096-byte slice is taken.
     */
    fun getLastDataBuffer(memberId: Int): IByteBuffer {
        val pos = memberId * memberSegmentBytes
        if (_lastDataBuffer.capacity < pos + memberSegmentBytes) {
            val newSize = lastData.getMinSize(memberId + 1, memberSegmentBytes) * memberSegmentBytes
            _lastDataBuffer = lastData.resize(newSize)
        }
        return _lastDataBuffer.slice(pos, memberSegmentBytes)
    }

    //开始由last拷贝到main保存文件。
    fun startCopySegment(memberId: Int, firstSegment: Boolean, byteCount: Long): Long {
        //由内存保存到文件的大小，总是实际长度。
        val position = getLastDataSegmentPosition(memberId, firstSegment)
        // The copy lands at the old end of main data, which is also the returned offset. count is
        // raised before the resize, and version rises once per copy.
        val mainDataStartPosition=mainData.count
        mainData.count = mainDataStartPosition + byteCount
        resize(mainDataStartPosition + byteCount) //不一定会变大。
        _mainDataBuffer.copy(mainDataStartPosition, _lastDataBuffer, position, byteCount)
        mainData.version += 1

        return mainDataStartPosition
    }

    // 获取成员在lastData中第一个或第二个段的起始位置。
    private fun getLastDataSegmentPosition(memberId: Int, firstSegment: Boolean): Long {
        // Example: the second segment of member 2 starts at 2*4096+2048 = 10240.
        return memberId * memberSegmentBytes + if (firstSegment) 0 else segmentBytesCount
    }


    fun clearSegment(memberId: Int, firstSegment: Boolean) {
        val position = getLastDataSegmentPosition(memberId, firstSegment)
        _lastDataBuffer.putByteArray(position, EmptyData)
    }


    val mainDataBuffer: IByteBuffer
        get() = this._mainDataBuffer

    fun force() {
        mainData.force()
        lastData.force()
    }

    /**
     * Grows only when needed. The size from getNextCapacity is capped at Integer.MAX_VALUE-2, and
     * a request above that cap throws NotSupportedException.
     */
    private fun resize(capacity: Long) {
        if (_mainDataBuffer.capacity < capacity) {
            //先确定最终可以使用的容量值。
            var newSize = getNextCapacity(capacity)
            if (newSize >= Integer.MAX_VALUE - 1L) {
                newSize = Integer.MAX_VALUE - 2L
                if (newSize < capacity) throw NotSupportedException("超过最大的文件大小.")
            }

            //只调整文件大小
            _mainDataBuffer = mainData.resize(newSize)
        }
    }

    /**
     * A read-only main file whose buffer already covers its content shares this instance.
     * Otherwise a new instance takes fresh buffers from the same metadata objects.
     */
    override fun clone(): MinBitmapData {
        return if (mainData.isReadonly && mainData.contentSize == _mainDataBuffer.capacity) this
        else MinBitmapData(mainData, lastData)
    }

    fun close() {
        mainData.close()
        lastData.close()
    }

    companion object {
        //不精确存储时的段长度。
        const val segmentLength = 256
        const val segmentBytesCount = (segmentLength * java.lang.Long.SIZE / 8).toLong()

        const val memberSegmentBytes = segmentBytesCount * 2
        val emptyData: ByteArray
            get() = EmptyData

        private val EmptyData = ByteArray(segmentBytesCount.toInt())

        const val firstSegmentPosition = (1L shl 31) - 2
        const val secondSegmentPosition = (1L shl 31) - 1

        private const val halfMB = 512 * 1024L


        /**
         * Adds steps until the total reaches minCapacity: four steps of 512 KB, four of 2 MB, four
         * of 8 MB (reaching 42 MB), then 32 MB each. Example: 3 MB gives 2 MB + 2 MB = 4 MB, and 0
         * gives 0.
         */
        fun getNextCapacity(minCapacity: Long): Long {
            var newSize: Long = 0
            var current = halfMB
            val mB32 = 32 * 1024 * 1024
            var i = 0

            while (newSize < minCapacity) {

                if (i == 4) {
                    if (current < mB32) {
                        i = 0
                        current *= 4
                    }
                }
                i += 1
                newSize += current
            }
            return newSize
        }
    }
}
