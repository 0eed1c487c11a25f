/*
 * Keeps an appendable list of non-negative ints in a memory-mapped buffer, cut into run-length
 * segments of 65536 elements each, so element i lives in segment i shr 16. Each add finds or opens
 * the segment for the next slot, widens the stored byte size when the value needs it, and then
 * writes through the cached current segment. A finished segment's start offset is written to the
 * index list, and the buffer grows ahead of each new segment. force writes back the open segment,
 * the count, the indexes and the metadata.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListLong
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.DynamicIntAdapter
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.DynamicIntAdapter1
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthArraySegment
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthSegment
import kd.bos.olapServer.tools.Res

/**
 * The current segment and its number are cached here and reset by clearCache, so every path that
 * swaps the buffer must let nextSegment or getSegment reload them.
 */
class RunLengthMutableListInt : RunLengthImmutableListInt, IMutableListInt, IDataContainer {

    /// 索引列表
    private val indexes: IMutableCanSetListLong

    /// 当前列表中最大值临界值
    private var _maxValue: Int

    /// 最后范围与索引段
    private var _lastRange: DynamicIntAdapter
    /**
     * -1 means no segment is cached, so the first add always runs nextSegment.
     */
    private var _currentSegmentIndex = -1
    private var _currentSegment: RunLengthSegment? = null


    constructor(indexesMetadata: ListMetadata, mainMetadata: RunLengthMetadata) : this(MutableCanSetListLong(indexesMetadata), mainMetadata)

    /**
     * The value limit is taken from the last range's byte size: a last range of 2 bytes gives
     * 65536, so add widens only at 65536 or above.
     */
    constructor(indexes: IMutableCanSetListLong, mainMetadata: RunLengthMetadata) : super(indexes, mainMetadata) {
        this.indexes = indexes

        // 更新最后范围与索引段
        if (_count == 0) {
            // An empty list starts with 1-byte storage, and its first range covers every index
            // from 0.
            _maxValue = 256
            _lastRange = DynamicIntAdapter1(0, Integer.MAX_VALUE)
        } else {
            _lastRange = _ranges.get(_ranges.count - 1)
            _maxValue = when (_lastRange.elementByteSize) {
                1 -> 256
                2 -> 65536
                3 -> 16777216
                4 -> Integer.MAX_VALUE
                else -> throw Res.getRuntimeException(Res.commonException_4, _lastRange.elementByteSize)
            }
        }
    }

    /**
     * Example: on a list of 65536 items the new index is 65536, which is segment 1, so nextSegment
     * first closes segment 0.
     */
    override fun add(value: Int): Int {
        require(value >= 0)
        val index = _count
        val segmentIndex = index shr 16
        if (segmentIndex != _currentSegmentIndex) {
            nextSegment()
        }

        // 判断视情况调整字节存储大小（增长或减少）
        if (value >= _maxValue) {
            resizeIntBytes(value)
        }

        // 写入数据
        _currentSegment = _currentSegment!!.add(value)
        _count++
        return index
    }

    // 过渡到下一个段
    private fun nextSegment() {
        var segment = _currentSegment
        // The first segment sits at offset 0, and resize(0) makes sure at least 256KB is mapped
        // there.
        if (_count == 0) {
            // 创建新段
            resize(0)
            segment = RunLengthArraySegment(_buffer, 0, _lastRange, 0)
            _currentSegment = segment
            _currentSegmentIndex = 0
        } else {
            var segmentIndex = _count - 1 shr 16
            // A null cache happens after reopening or after clearCache; loading the last segment
            // also caches it through getSegment.
            if (segment == null) {
                segment = getSegment(segmentIndex)
            } else {
                // 强制之前的段
                forceCurrentSegment()
            }
            // A new segment is opened only when the count is an exact multiple of 65536; otherwise
            // the reloaded last segment still has room.
            if (_count and 0xFFFF == 0) {
                // 扩展文件大小
                val nextSegmentOffset = segment.nextSegmentOffset
                resize(nextSegmentOffset)
                segmentIndex++
                _currentSegment = RunLengthArraySegment(_buffer, nextSegmentOffset, _lastRange, 0)
                _currentSegmentIndex = segmentIndex
            }
        }
    }

    private fun forceCurrentSegment() {
        val segment = _currentSegment
        if (segment != null) {
            // 将当前段起始地址保存到索引，数组段以最高位标记
            val offset = if (segment is RunLengthArraySegment)
                segment.offset.setTrue(63)
            else
                segment.offset

            val index = _currentSegmentIndex
            val currentIndexCount = indexes.count
            // Segments are only appended, so the index being forced must be a new slot or the last
            // stored one; any other gap throws.
            if (index == currentIndexCount) {
                indexes.add(offset)
            } else if (index == currentIndexCount - 1) {
                // 内容变化时才写入
                if (indexes.get(index) != offset) {
                    indexes.set(index, offset)
                }
            } else {
                throw Res.getRuntimeException(Res.runLengthMutableListIntException_1, index, currentIndexCount, currentIndexCount - 1)
            }
            segment.force()
        }
    }

    // 扩容
    private fun resize(nextSegmentOffset: Long) {
        val capacity = _buffer.capacity

        // 256KB
        val oneSegmentMaxBytes = 262144L
        // At least one full segment's worth of bytes must fit past the new segment's start.
        val minCapacity = nextSegmentOffset + oneSegmentMaxBytes
        if (capacity < minCapacity) {
            val newCapacity = getNextCapacity(minCapacity)
            // mainMetadata.resize returns a new mapping, so segments built on the old buffer are
            // dropped by clearCache.
            _buffer = mainMetadata.resize(newCapacity)

            // 清除之前的缓存
            clearCache()
        }
    }

    override fun clearCache() {
        super.clearCache()
        _currentSegment = null
        _currentSegmentIndex = -1
    }

    override fun getSegment(segmentIndex: Int): RunLengthSegment {
        val lastSegmentIndex = _count - 1 shr 16
        // Only the last segment, which is still changing, is cached here. Earlier segments are
        // resolved by the base class from the stored indexes.
        if (segmentIndex == lastSegmentIndex) {
            var segment: RunLengthSegment? = _currentSegment
            if (segment == null) {
                val segmentStartPosition = indexes.get(segmentIndex)
                segment = buildSegment(segmentIndex, segmentStartPosition)
                _currentSegment = segment
                _currentSegmentIndex = segmentIndex
            }
            return segment
        } else {
            return super.getSegment(segmentIndex)
        }
    }

    // 根据新值调整元素的存储字节数
    private fun resizeIntBytes(value: Int) {
        // 计算存储该值所需的字节数
        val elementByteSize = when (value) {
            in 0..255 -> 1
            in 256..65535 -> 2
            in 65536..16777215 -> 3
            in 16777216..Integer.MAX_VALUE -> 4
            else -> throw Res.getRuntimeException(Res.commonException_5)
        }

        // Example: value 70000 needs 3 bytes. If the last range stores 2, a range starting at the
        // current segment is added or updated.
        if (elementByteSize == _lastRange.elementByteSize) {
            // 字节数未变，无需调整
        } else {
            // 断点当前段
            val segmentIndex = _count shr 16
            _ranges.addOrUpdate(segmentIndex, elementByteSize)

            // 更新最后尾下标范围
            _lastRange = _ranges.get(_ranges.count - 1)

            // 提前解析二三四字节起始段以提高效率
            mainMetadata.twoByteStart = getStartByByteSize(2)
            mainMetadata.threeByteStart = getStartByByteSize(3)
            mainMetadata.fourByteStart = getStartByByteSize(4)
            // 设置比较的上限值 依次对应：int.MaxValue，16777216，65536，256
            _maxValue = when {
                mainMetadata.fourByteStart >= 0 -> Integer.MAX_VALUE
                mainMetadata.threeByteStart >= 0 -> 16777216
                mainMetadata.twoByteStart >= 0 -> 65536
                else -> 256
            }
            // The open segment is rebuilt with the new range, so the elements after this point are
            // written at the new width.
            _currentSegment = _currentSegment!!.clone(_lastRange)
        }
    }

    /**
     * The result is the start of the first range with the given size, or -1 if no range has that
     * size.
     */
    private fun getStartByByteSize(byteSize: Int): Int {
        for (index in 0 until _ranges.count) {
            val range = _ranges.get(index)
            if (range.elementByteSize == byteSize) {
                return range.start
            }
        }
        return -1
    }

    //
    // IDataContainer
    //

    override fun force() {
        // 保存当前段
        forceCurrentSegment()

        // 主要数据
        mainMetadata.count = _count

        // 索引列表
        (indexes as? IDataContainer)?.force()

        // 元数据
        mainMetadata.force()
    }

    public override fun clone(): RunLengthMutableListInt {
        // The clone gets its own copy of the index list but shares mainMetadata, and with it the
        // same backing buffer.
        val cloneableIndexes = indexes as? ICloneable<*> ?: throw NotSupportedException("$indexes not support ICloneable.")
        val newIndexes = cloneableIndexes.clone() as? IMutableCanSetListLong ?: throw NotSupportedException("$indexes clone() not override.")

        return RunLengthMutableListInt(newIndexes, mainMetadata)
    }

    companion object {
        /**
         * The buffer grows in 256KB steps, and after every four steps the step is multiplied by 4
         * until it reaches 16MB. Example: a minimum of 300000 takes two steps and returns 524288.
         * Four steps reach 1MB; the step then becomes 1MB, so four more reach 5MB.
         */
        fun getNextCapacity(minCapacity: Long): Long {
            var expansionSize = 262144L
            var newSize = 0L
            val mB16 = 16777216
            var i = 0
            while (newSize < minCapacity) {
                if (i == 4 && expansionSize < mB16) {
                    i = 0
                    expansionSize *= 4
                }
                i++
                newSize += expansionSize
                // On overflow the size is clamped to Long.MAX_VALUE, which also ends the loop.
                if (newSize < 0) {
                    newSize = Long.MAX_VALUE
                }
            }

            return newSize
        }
    }
}
