/*
 * Adds appending to the segmented list. add places each value in the last segment, starts a new
 * segment at every 65536-element boundary, and widens the element byte size once a value reaches
 * _maxValue. The segment being appended to lives in _currentSegment, and its start position is
 * written to indexes, with bit 31 set for array segments, only when a new segment starts or force
 * runs. Growing the buffer clears every cached segment, and the next add or read rebuilds it.
 * force must be called to persist the count, the indexes and the metadata.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableListInt
import kd.bos.olapServer.tools.Res

internal class RunLengthMutableListInt
    (private val indexes: IMutableCanSetListInt,
     mainMetadata: RunLengthMetadata
    )
    : RunLengthImmutableListInt(indexes, mainMetadata), IMutableListInt, IDataContainer {

    // The smallest value that needs a wider element; add compares each value against it.
    private var _maxValue: Int
    private var _lastRange: DynamicIntAdapter
    private var _currentSegmentIndex: Int
    private var _currentSegment: RunLengthSegment? = null

    init {
        _currentSegmentIndex = -1
        // An empty list starts with a one-byte range from segment 0; otherwise the width comes
        // from the last range.
        if (_count == 0) {
            _maxValue = 256
            _lastRange = DynamicIntAdapter1(0, Int.MAX_VALUE)
        } else {
            _lastRange = _ranges[_ranges.count - 1]
            _maxValue = when (_lastRange.elementByteSize) {
                // For example, a two-byte width gives 0x10000, so adding 65536 triggers widening.
                1 -> 0x100
                2 -> 0x10000
                3 -> 0x1000000
                4 -> Int.MAX_VALUE
                else -> throw Res.getRuntimeException(Res.commonException_4, _lastRange.elementByteSize)
            }
        }
    }

    constructor(indexesMetadata: ListMetadata, mainMetadata: RunLengthMetadata) : this(MutableListInt(indexesMetadata), mainMetadata)

    override fun add(value: Int): Int {
        // Negative values are rejected; the widths in resizeIntBytes cover only 0 to
        // Int.MAX_VALUE.
        require(value >= 0)
        val index = _count
        val segmentIndex = index / SegmentElementCount
        // This is true on the first add, at every 65536th add, and after clearCache has reset the
        // index to -1.
        if (segmentIndex != _currentSegmentIndex) {
            //新段
            nextSegment()
        }
        if (value >= _maxValue) {
            resizeIntBytes(value)
        }
        // The segment's add returns the segment to use next, which may be a different object, so
        // it is stored back.
        _currentSegment = _currentSegment!!.add(value)
        _count++
        return index
    }

    private fun nextSegment() {
        var currentSegment = _currentSegment

        // On the first add, make room at offset 0 and start an empty array segment with the
        // current width.
        if (_count == 0) {
            resize(0)
            _currentSegment = RunLengthArraySegment(_buffer, 0, _lastRange, 0)
            _currentSegmentIndex = 0
        } else {
            var segmentIndex = (_count - 1) / SegmentElementCount
            // A null segment, seen on a freshly opened list or after clearCache, is reloaded
            // through getSegment, which also stores it. Otherwise its start is recorded in indexes
            // before any new segment begins.
            if (currentSegment == null) {
                currentSegment = getSegment(segmentIndex)
            } else {
                forceCurrentSegment()
            }

            // For example, with _count 131072, segment 1 is full and segment 2 starts at segment
            // 1's nextSegmentOffset.
            if (_count % SegmentElementCount == 0) {
                //新段
                val segmentStartPosition = currentSegment.nextSegmentOffset
                resize(segmentStartPosition)
                segmentIndex++
                _currentSegment = RunLengthArraySegment(_buffer, segmentStartPosition, _lastRange, 0)
                _currentSegmentIndex = segmentIndex
            }
        }
    }

    private fun forceCurrentSegment() {
        if (_currentSegment != null) {
            val value = _currentSegment!!.offset
            // The offset must fit in 31 bits because bit 31 carries the array flag.
            require(value <= Int.MAX_VALUE)
            val i = (if (_currentSegment is RunLengthArraySegment) value.setTrue(31) else value).toInt()

            val segmentIndex = _currentSegmentIndex
            val indexesCount = indexes.count
            // The segment is either the next unrecorded entry, which is appended, or the last
            // recorded one, which is overwritten; any other position throws.
            if (segmentIndex == indexesCount) {
                indexes.add(i)
            } else if (segmentIndex == indexesCount - 1) {
                indexes[segmentIndex] = i
            } else {
                throw Res.getRuntimeException(Res.runLengthMutableListIntException_1, segmentIndex, indexesCount, indexesCount - 1)
            }

            _currentSegment!!.force()
        }
    }

    private fun resize(nextSegmentOffset: Long) {
        val capacity = _buffer.capacity
        // The worst case for one segment is 65536 elements of 4 bytes, that is 262144 bytes.
        val oneSegmentMaxBytes = SegmentElementCount * 4L
        val minCapacity = nextSegmentOffset + oneSegmentMaxBytes
        if (capacity < minCapacity) {
            val newSize = getNextCapacity(minCapacity)
            // Segments built on the old buffer must not be reused, so the caches are cleared.
            _buffer = mainMetadata.resize(newSize)
            clearCache()
        }
    }

    override fun clearCache() {
        super.clearCache()
        // Dropping the appending segment too makes the next add go through nextSegment, which
        // rebuilds it on the current buffer.
        _currentSegment = null
        _currentSegmentIndex = -1
    }

    override fun getSegment(segmentIndex: Int): RunLengthSegment {
        val lastSegmentIndex = (_count - 1) / SegmentElementCount
        // The last segment is served from _currentSegment so that reads see values not yet forced.
        // For example, _count 70000 gives last index (69999) / 65536 = 1.
        if (segmentIndex == lastSegmentIndex) {
            var currentSegment = _currentSegment
            if (currentSegment == null) {
                val segmentStartPosition = indexes[segmentIndex]
                currentSegment = buildSegment(segmentIndex, segmentStartPosition)
                _currentSegment = currentSegment
                _currentSegmentIndex = segmentIndex
            }
            return currentSegment
        } else {
            return super.getSegment(segmentIndex)
        }
    }



    private fun resizeIntBytes(value: Int) {
        // For example, 70000 is 0x11170, which falls in the three-byte range.
        val elementSize = when (value) {
            in 0..0xFF -> 1
            in 0x100..0xFFFF -> 2
            in 0x10000..0xFFFFFF -> 3
            in 0x1000000..Int.MAX_VALUE -> 4
            else -> throw Res.getRuntimeException(Res.commonException_5)
        }

        if (elementSize == _lastRange.elementByteSize) {
            return
        }

        // The range is added or updated from the segment now being appended to.
        val segmentIndex = _count / SegmentElementCount

        _ranges.addOrUpdate(segmentIndex, elementSize)
        _lastRange = _ranges[_ranges.count - 1]
        // Records in the metadata the start of the first range of each width, or -1 when there is
        // none, so that a reopened list's init rebuilds the same ranges.
        mainMetadata.twoByteStart = getStartByByteSize(2)
        mainMetadata.threeByteStart = getStartByByteSize(3)
        mainMetadata.fourByteStart = getStartByByteSize(4)

        _maxValue = when {
            mainMetadata.fourByteStart >= 0 -> Int.MAX_VALUE
            mainMetadata.threeByteStart >= 0 -> 0x1000000
            mainMetadata.twoByteStart >= 0 -> 0x10000
            else -> 0x100
        }

        // The current segment is cloned with the new range so that later adds use the new width.
        _currentSegment = _currentSegment!!.clone(_lastRange)
    }




    private fun getStartByByteSize(byteSize: Int): Int {
        // Scans the ranges in order and returns the start of the first one with the given width,
        // or -1 if none has it.
        return (0 until _ranges.count)
                .map { _ranges[it] }
                .firstOrNull { it.elementByteSize == byteSize }
                ?.start ?: -1
    }

    override fun force() {
        // The current segment's start and data are written first, then the count, the indexes and
        // the metadata.
        forceCurrentSegment()
        mainMetadata.count = _count
        (indexes as? IDataContainer)?.force()
        mainMetadata.force()
    }

    override fun clone(): RunLengthMutableListInt {
        if (indexes is ICloneable<*>) {
            val newIndexes = indexes.clone() as? IMutableCanSetListInt
                    ?: throw NotSupportedException("$indexes clone() not override.")
            return RunLengthMutableListInt(newIndexes, mainMetadata)
        }
        throw NotSupportedException("$indexes not support ICloneable.")
    }

    companion object {
        fun getNextCapacity(minCapacity: Long): Long {
            // Tracing the steps: four steps of 256 KB reach 1 MB, four of 1 MB reach 5 MB, and
            // four of 4 MB reach 21 MB. After that every step is 16 MB, because i no longer
            // returns to 4. A minCapacity of 262144 returns 262144.
            var expansionSize = 0x40000L
            var newSize = 0L
            val mB16 = 16 * 1024 * 1024
            var i = 0
            while (newSize < minCapacity) {
                // after every four steps the step size grows fourfold, up to 16 MB
                if (i == 4 && expansionSize < mB16) {
                    i = 0
                    expansionSize *= 4
                }
                i++
                newSize += expansionSize
                if (newSize < 0) {
                    // On overflow the size is clamped, which also ends the loop.
                    newSize = Long.MAX_VALUE
                }
            }
            return newSize
        }
    }
}
