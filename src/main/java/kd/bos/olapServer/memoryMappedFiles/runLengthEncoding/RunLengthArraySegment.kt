/*
 * Keeps a sequence of non-negative ints as runs in a byte buffer. Entry i holds a two-byte run
 * start followed by the value in the adapter's width, and entry 0's start slot holds the run count
 * instead. Appending extends a run or opens a new one and may replace the segment with a
 * RunLengthSimpleSegment, so the result of add must be kept. Lookups search the run starts with a
 * one-range cache, and force writes the count back.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

internal class RunLengthArraySegment(buffer: IByteBuffer, offset: Long, currentAdapter: DynamicIntAdapter, count: Int)
    : RunLengthSegment(buffer, offset, currentAdapter, count) {

    private var _arrayCount = this._buffer.getShort(this._offset).toIntNoNegative()
    private val _intBytes = this._currentAdapter.elementByteSize
    /**
     * Run-count limit for switching layouts, for example 65536*1/3-1 = 21844 for 1-byte values and
     * 65536*4/6-1 = 43689 for 4-byte values.
     */
    private val _maxArrayCount = 65536 * this._intBytes / (2 + this._intBytes) - 1
    /**
     * Search cache: the last searched index, the start of the run after it (the index itself on an
     * exact hit, Int.MAX_VALUE past the last run), and the entry the search reached; -1 here marks
     * the cache as empty.
     */
    private var _cachedRangeMin = -1
    private var _cachedRangeMax = -1
    private var _cachedRangeInnerIndex = -1

    override fun get(index: Int): Int {
        return this.readValue(this.getArrayIndex(index))
    }

    /**
     * A cached hit answers without searching; otherwise only the entries after or before the
     * cached position are searched.
     */
    private fun getArrayIndex(index: Int): Int {
        require(index in 0 until this._count)
        val realIndex = if (this._cachedRangeMin < 0) {
            this.binarySearch(0, this._arrayCount - 1, index)
        } else if (index >= this._cachedRangeMin) {
            when {
                index < this._cachedRangeMax ->
                    -(this._cachedRangeInnerIndex + 1)
                index == this._cachedRangeMax ->
                    this._cachedRangeInnerIndex
                else -> this.binarySearch(this._cachedRangeInnerIndex + 1, this._arrayCount - 1, index)
            }
        } else {
            this.binarySearch(0, this._cachedRangeInnerIndex - 1, index)
        }

        // A miss gives -(i+1), with i the first run starting after index, so the covering run is
        // i-1; runs at 0, 5 and 9 with index 7 give -3 and then entry 1.
        return if (realIndex < 0) -realIndex - 2 else realIndex
    }

    /**
     * Halving stops once high - low drops below this count, and a linear scan takes over; with
     * 2-byte values it is 64/4 = 16 entries, or 64 bytes.
     */
    private val _L1Count = 64 / (2 + this._intBytes)

    /**
     * Returns the entry on an exact start match, else -(i+1) with i the first entry starting after
     * target, and records the cache fields either way.
     */
    private fun binarySearch(lo: Int, hi: Int, target: Int): Int {
        var low = lo
        var high = hi
        this._cachedRangeMin = target
        var value: Int

        while (low + _L1Count <= high) {
            val mid = (low + high) ushr 1
            val midVal = this.readIndex(mid)

            if (midVal < target) {
                low = mid + 1
            } else if (midVal <= target) {
                this._cachedRangeMax = this._cachedRangeMin
                this._cachedRangeInnerIndex = mid
                return mid
            } else {
                high = mid - 1
            }
        }

        // the remaining short range is scanned linearly
        var i = low
        while (i <= high) {
            value = this.readIndex(i)
            if (value < target) {
                i++
                continue
            }
            this._cachedRangeMax = value
            if (value == target) {
                this._cachedRangeInnerIndex = i
                return i
            }
            break
        }

        if (i > high)
            this._cachedRangeMax = if (i < this._arrayCount) this.readIndex(i) else Int.MAX_VALUE

        this._cachedRangeInnerIndex = i
        return -(i + 1)
    }

    private fun readIndex(arrayIndex: Int): Int {
        // the first index slot holds the array count; the first run always starts at 0
        return if (arrayIndex == 0)
            0
        else
            this._buffer.getShort(this._offset + arrayIndex * (2 + this._intBytes)).toIntNoNegative()
    }

    private fun readValue(arrayIndex: Int): Int {
        return this._currentAdapter.read(this._buffer, this._offset + arrayIndex * (2 + this._intBytes) + 2)
    }

    override fun add(value: Int): RunLengthSegment {
        if (value != this.getLastValue()) {
            if (this._arrayCount > this._maxArrayCount) {
                val newSegment = this.switchToSimple()
                return newSegment.add(value)
            }
            val position = this._offset + this._arrayCount * (2 + this._intBytes)
            // The first run's start slot is the count header, so it is left for force to fill.
            if (this._count > 0)
                this._buffer.putShort(position, this._count.toShort())
            this._currentAdapter.write(this._buffer, position + 2, value)
            this._arrayCount++
            this._lastValue = value
            this._cachedRangeMin = -1
        }
        this._count++
        return this
    }

    /**
     * -1 means not yet loaded; stored values are never negative, so an empty segment reports -1
     * and its first add always opens a run.
     */
    private var _lastValue = -1

    private fun getLastValue(): Int {
        if (this._lastValue < 0 && this._arrayCount > 0)
            this._lastValue = this.readValue(this._arrayCount - 1)
        return this._lastValue
    }

    override fun force() {
        this._buffer.putShort(this._offset, this._arrayCount.toShort())
    }

    override val nextSegmentOffset: Long get() {
        return this._offset + this._arrayCount * (2 + this._intBytes)
    }

    /**
     * Values are copied out first because the simple segment is built on the same buffer and
     * offset; each re-add may return a new segment.
     */
    private fun switchToSimple(): RunLengthSegment {
        val values = getValuesCache(this._count)
        var i = 0
        for (value in this) {
            values[i++] = value
        }

        var newSegment: RunLengthSegment = RunLengthSimpleSegment(this._buffer, this._offset, this._currentAdapter, 0)
        for (i in 0 until this._count) {
            newSegment = newSegment.add(values[i])
        }

        releaseValuesCache(values)
        return newSegment
    }

    override fun iterator(): IntIterator {
        return ValueIterator()
    }

    /**
     * _rangeMax is the start of the next run, and reaching it loads that run's value; the initial
     * -1 loads run 0, and the last run ends at _count.
     */
    private inner class ValueIterator : IntIterator() {
        override fun hasNext(): Boolean {
            return this._i in 0 until this@RunLengthArraySegment._count
        }

        override fun nextInt(): Int {
            if (this._i !in 0 until this@RunLengthArraySegment._count)
                throw IndexOutOfBoundsException()
            if (this._i >= this._rangeMax)
                this.nextRange()
            this._i++
            return this._currentValue
        }

        private var _i: Int = 0
        private var _arrayI: Int = 0
        private var _rangeMax = -1
        private var _currentValue = -1
        private fun nextRange() {
            this._currentValue = this@RunLengthArraySegment.readValue(this._arrayI)
            this._arrayI++
            this._rangeMax = if (this._arrayI < this@RunLengthArraySegment._arrayCount) this@RunLengthArraySegment.readIndex(this._arrayI)
            else {
                this@RunLengthArraySegment._count
            }
        }

    }

    override fun createInstance(newAdapter: DynamicIntAdapter): RunLengthSegment {
        return RunLengthArraySegment(this._buffer, this._offset, newAdapter, 0)
    }

    /**
     * Fills result from destPos for indices start..end inclusive, one run at a time, with each run
     * capped at end+1; runs at 0 (value 7) and 5 (value 3) with start 3 and end 6 give 7, 7, 3, 3.
     */
    override fun batchGet(start: Int, end: Int, result: IntArray, destPos: Int) {
        var startArrayIndex = this.getArrayIndex(start)
        var rangMax = 0
        var i = start
        var currentValue = 0
        while (i <= end) {
            // arrayIndex要加1 (因为查找的值是当前下标的下一个list index, 所以arrayI了+1)
            currentValue = this.readValue(startArrayIndex)
            val i1 = startArrayIndex + 1
            startArrayIndex = i1
            rangMax = if (i1 < this._arrayCount) {
                val nextArrayIndex = this.readIndex(i1)
                if (nextArrayIndex <= end) nextArrayIndex else end + 1
            } else {
                end + 1
            }
            for (j in destPos + i - start until destPos + rangMax - start) {
                result[j] = currentValue
            }
            i = rangMax
        }
    }

    companion object {
        /**
         * getAndSet(null) lends the one shared array to a single caller, a too-small array is
         * replaced, and release keeps it only if the slot is still empty.
         */
        private val _valuesArrayCache = AtomicReference<IntArray?>()

        private fun getValuesCache(size: Int): IntArray {
            var valuesArray = this._valuesArrayCache.getAndSet(null)
            if (null == valuesArray || valuesArray.size < size) {
                valuesArray = IntArray(size)
            }
            return valuesArray
        }

        private fun releaseValuesCache(valuesArray: IntArray) {
            this._valuesArrayCache.compareAndSet(null, valuesArray)
        }
    }

}
