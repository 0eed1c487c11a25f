/*
 * Keeps variable-length byte values in a growable buffer of nodes. Each node starts with a length
 * byte, and a value too long for one node becomes a chain of 254-byte nodes whose headers hold the
 * next node's position. Freed nodes go onto per-length free lists whose heads metadata keeps, and
 * addCore takes from those lists before extending the buffer at metadata.lastPosition. update
 * rewrites in place only when the new value fits the same single node; otherwise it removes and
 * re-adds, so callers must keep the returned position.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.getRuntimeException

/**
 * 可更新的堆外字节存储。
 * 按节点长度维护空闲节点链表，释放的节点可被再次分配；
 * 超过单块大小的值拆分为多个节点，通过节点中的next位置链接存储。
 */
class MutableHeapByte(
        metadata: HeapByteMetadata
) : ImmutableHeapByte(metadata), IMutableHeapByte, IDataContainer {

    companion object {
        /**
         * Data bytes per chained node; a chained node takes 1 + 4 + 254 = 259 bytes.
         */
        private const val blockSize = 254
        /**
         * Length-byte marker for a chained node and the index of their free list; a single node
         * stores its size minus 3, at most 254.
         */
        private const val freeValueSize = 255
    }

    /**
     * Cached buffer capacity, refreshed after each reallocate.
     */
    private var _bufferSize = bufferReader.capacity

    override fun update(oldPosition: Int, value: ByteArray, len: Int): Int {
        // The 3-byte minimum makes the smallest node 4 bytes, room for the int that links a freed
        // node into its free list.
        require(oldPosition >= 0 && value.size >= len && len >= 3)
        // Position 0 is reserved and means no stored value yet.
        if (oldPosition == 0) {
            return add(value, len)
        }
        var position = oldPosition.toLong()

        val oldLength = bufferReader.getByte(position++).toIntNoNegative()
        // 多节点存储，或者长度发生变化时，需要重新分配
        return if (oldLength == freeValueSize || len - 3 != oldLength) {
            remove(oldPosition)
            add(value, len)
        } else {
            bufferReader.putByteArray(position, value, 0, len)
            oldPosition
        }

    }

    override fun remove(position: Int) {
        require(position > 0)
        var length = bufferReader.getByte(position.toLong()).toIntNoNegative()
        // Head of the list the first node would join; used only for a chain, whose nodes are
        // prepended to the 255 list ahead of it.
        val oldHead = metadata.getHeadFreeNodeByIndex(length)

        var cur = position.toLong(); var pre = -1; var next: Int = 0
        // Reads each next pointer before that node's first 4 bytes are overwritten with the
        // free-list link to the following chain node.
        while (length == freeValueSize) {
            next = bufferReader.getInt(cur + 1)
            if (pre == -1) {
                metadata.setHeadFreeNodeByIndex(freeValueSize, cur.toInt())
            } else {
                bufferReader.putInt(pre.toLong(), cur.toInt())
            }
            pre = cur.toInt(); cur = next.toLong()
            length = bufferReader.getByte(cur).toIntNoNegative()
        }
        // The last chain node links to the old head; the terminal node then goes to the front of
        // its own length's list.
        if (pre >= 0) {
            bufferReader.putInt(pre.toLong(), oldHead)
        }
        bufferReader.putInt(cur, metadata.getHeadFreeNodeByIndex(length))
        metadata.setHeadFreeNodeByIndex(length, cur.toInt())
    }

    override fun force() {
        metadata.force()
    }

    override fun close() {
        metadata.close()
    }

    override fun clone(): ImmutableHeapByte {
        throw NotSupportedException()
    }

    private fun add(value: ByteArray, len: Int): Int {
        require(value.size >= len && len >= 3)

        if(len < blockSize + 4) {
            return addCore(value, 0, len)
        }
        // Splits from the tail: with len 600, start is 508 and the 92-byte tail is one node, then
        // blocks at 254 and 0 follow, each pointing to the node written before it. A tail under 4
        // bytes, as for len 510, absorbs one block and becomes 256 bytes.
        var start = len - len % blockSize
        if (len - start <= 3 && start >= blockSize) {
            start -= blockSize
        }

        var result = addCore(value, start, len - start)
        start -= blockSize

        while (start >= 0) {
            result = addCore(value, start, blockSize, result)
            start -= blockSize
        }
        // Position of the first block, which heads the chain.
        return result
    }

    private fun addCore(value: ByteArray, start: Int, size: Int, nextNode: Int = -1): Int {

        val index = if (nextNode < 0) {
            require(value.size >= start + size && 3 <= size && size < blockSize + 4)
            size - 3
        } else {
            require(value.size >= start + size && size == blockSize)
            freeValueSize
        }

        // A free node's first 4 bytes hold the next free position, with 0 ending the list.
        var startPosition = metadata.getHeadFreeNodeByIndex(index).toLong()
        if (startPosition != 0L) {
            metadata.setHeadFreeNodeByIndex(index, bufferReader.getInt(startPosition))
        } else {
            startPosition = metadata.lastPosition.toLong()
            // 当前buffer不够存，需要重新申请一块内存
            val nextNodePosition = startPosition + index + 4
            if (nextNodePosition > _bufferSize) {
                if (nextNodePosition > Int.MAX_VALUE) {
                    throw Res.mutableHeapByteException_1.getRuntimeException()
                }
                reallocate()
            }
            metadata.lastPosition = nextNodePosition.toInt()
        }

        var position = startPosition

        bufferReader.putByte(position++, index.toByte())
        if (nextNode != -1) {
            bufferReader.putInt(position, nextNode)
            position += 4
        }
        bufferReader.putByteArray(position, value, start, size)
        return startPosition.toInt()
    }

    private fun reallocate() {
        val headSize = metadata.headLength

        // With head length h the capacity goes 0, 4096 - h, 512 KB - h, 1 MB - h, 2 MB - h, 16 MB
        // - h, then grows by 64 MB - h per step, capped at Int.MAX_VALUE.
        val newSize = minOf(when {
            // 0->4KB, 4KB -> 512KB, 512KB -> 1MB, 1MB -> 2MB, 2MB -> 16MB, 之后每次增加64MB
            _bufferSize == 0L -> 4096
            _bufferSize == 4096 - headSize -> 512 * 1024
            _bufferSize == 512*1024 - headSize -> 1024*1024
            _bufferSize == 1024*1024 - headSize -> 2*1024*1024
            _bufferSize == 2*1024*1024 - headSize -> 16*1024*1024
            else -> 64*1024*1024 + _bufferSize
        } - headSize, Int.MAX_VALUE.toLong())

        // 已达到最大容量，无法再扩容
        if (newSize <= _bufferSize) {
            throw Res.mutableHeapByteException_1.getRuntimeException()
        }

        // 重新选择了存储，刷新最新的bufferReader
        bufferReader = metadata.resize(newSize)
        _bufferSize = bufferReader.capacity

        // 位置0保留，lastPosition必须大于0
        require(metadata.lastPosition > 0) { "0的位置被null占用" }

        // Holds only while the buffer is under 4096 bytes, writing a fixed byte at the reserved
        // position 0.
        if (_bufferSize < 4096) {
            bufferReader.putByte(0L, (-128).toByte())
        }
    }

}
