/*
 * Enumerates every combination of integer values across the positions of a shared result array, in
 * the manner of an odometer. Each setter either installs a step for one position or clears that
 * position to a fixed value, and each step writes its first value into resultArray as soon as it
 * is created. build drops the empty slots and hands the steps to an iterator whose next() advances
 * the last step and carries leftwards whenever a step wraps. Callers read resultArray after each
 * true result, and sequenceCount gives the number of combinations as the product of the step
 * capacities.
 */
package kd.bos.olapServer.computingEngine

import java.math.BigInteger

import kd.bos.olapServer.collections.IIterator

class IntArraySequenceBuilder(val resultArray:IntArray) {
    /**
     * One slot per position; null means the position keeps a fixed value and never varies during
     * iteration.
     */
    private val _stepItems = arrayOfNulls<MemberStep>(resultArray.size)

    fun setFixedValue(index: Int, value: Int): IntArraySequenceBuilder {
        // Clearing the slot stops an earlier step from overwriting the fixed value during
        // iteration.
        _stepItems[index] = null
        resultArray[index] = value
        return this
    }

    fun setRangeValue(index: Int, start: Int, end: Int): IntArraySequenceBuilder {
        // A one-value range needs no step, so it is stored as fixed; a start above end counts
        // downwards instead.
        if (end == start)
            return setFixedValue(index, start)
        if (start > end)
            _stepItems[index] = BackwardRangeStep(resultArray, index, start, end)
        else
            _stepItems[index] = ForwardRangeStep(resultArray, index, start, end)
        return this
    }

    fun setArrayValue(index: Int, values: IntArray): IntArraySequenceBuilder {
        // A single value is treated as fixed; an empty array fails require with
        // IllegalArgumentException.
        if (values.size == 1)
            return setFixedValue(index, values.get(0))
        else{
            require(values.size != 0)
            _stepItems[index] = ArrayStep(resultArray, index, values)
            return this
        }
    }


    fun setMapValue(fromIndex: Int, targetIndex: Int, mapCount: Int, mapFunc: (Int, IntArray) -> Unit): IntArraySequenceBuilder {
        // The map step takes over the slot of fromIndex and wraps whatever step was there, writing
        // its own values to targetIndex, so the source advances only after all mapCount mapped
        // values have been visited. With no source step, fromIndex keeps its fixed value and
        // mapFunc sees only that value.
        _stepItems[fromIndex] = MapStep(resultArray, _stepItems[fromIndex], fromIndex, targetIndex, mapCount, mapFunc)
        return this
    }


    fun reverse(): IntArraySequenceBuilder {
        // Reversing the slots changes which step varies fastest, because the iterator advances the
        // last slot first; each step still writes to its own result position.
        this._stepItems.reverse()
        return this
    }


    fun build(): IIterator {
        require(this.resultArray.size != 0)

        // Fixed positions are left out; if every position is fixed, the iterator yields the
        // current array exactly once.
        val stepItems =this._stepItems.filterNotNull().toTypedArray()
        return IntArraySequence(stepItems)
    }

    val sequenceCount: BigInteger
        get() {
            // Null slots count as one. For example, a range 1..3 and a two-value array give 3 × 2
            // = 6; a map step already includes its source's capacity, so that source is not
            // counted twice.
            var sum = BigInteger.ONE
            for (step in this._stepItems) {
                if (step != null) {
                    sum *= BigInteger.valueOf(step.capacity.toLong())
                }
            }
            return sum
        }


    private class IntArraySequence(private val stepItems:Array<MemberStep>) : IIterator {
        /**
         * 0 before the first call, 1 while iterating, -1 once exhausted.
         */
        private var _states = 0

        private val rangeSize = stepItems.size - 1
        override fun next(): Boolean {
            when (_states) {
                0 -> {
                    // The first call yields the combination the steps already wrote when they were
                    // built, without advancing anything.
                    _states = if (rangeSize < 0) -1 else 1

                    return true
                }

                1 -> {
                    // A step returns true only when it wraps back to its first value; false means
                    // no carry is needed, so the new combination is ready.
                    if (!stepItems[rangeSize].next())
                        return true
                    for (stepIndex in rangeSize - 1 downTo 0) {
                        if (!stepItems[stepIndex].next())
                            return true
                    }
                    // Every step wrapped, so all combinations have been visited and the array
                    // holds the first one again.
                    _states = -1
                    return false
                }
                else -> return false
            }
        }

    }






    /**
     * Base for one varying position: next() moves to the following value and returns true only
     * when it wrapped to the first value, and capacity is the number of values in one cycle.
     */
    private abstract class MemberStep(private val resultArray: IntArray, private val resultIndex: Int) {
        abstract fun next(): Boolean
        protected fun setResult(value: Int) {
            resultArray[resultIndex] = value
        }
        abstract val capacity: Int
    }

    private class ForwardRangeStep(resultArray: IntArray, resultIndex: Int, private val start: Int, private val end: Int) : MemberStep(resultArray, resultIndex) {
        private var _currentValue: Int
        private val calcEnd: Int

        init {
            if (start > end)
                throw IllegalArgumentException()
            setResult(start)
            this._currentValue = start
            // For a non-negative end, for example start 1 and end 3, calcEnd is 2, so next()
            // yields 2 and 3 and then wraps to 1 with true, giving the three values counted by
            // capacity.
            this.calcEnd = if (end >= 0) end - 1 else end + 1
        }

        override val capacity: Int
            get() = end - start + 1

        override operator fun next(): Boolean {
            if (this._currentValue > calcEnd) {
                this._currentValue = this.start
                setResult(this.start)
                return true
            } else {
                val v = ++this._currentValue
                setResult(v)
                return false
            }
        }
    }

    private class BackwardRangeStep(resultArray: IntArray, resultIndex: Int, private val start: Int, private val end: Int) : MemberStep(resultArray, resultIndex) {
        private var _currentValue: Int
        private val calcEnd: Int

        init {
            if (start < end)
                throw IllegalArgumentException()
            setResult(start)
            this._currentValue = start
            // The wrap test fires once the current value drops below end + 1, so the last value
            // yielded is end. For start 3, end 1 this gives 3, 2, 1 and then a wrap, matching
            // capacity.
            this.calcEnd = end + 1
        }

        override val capacity: Int
            get() = start - end + 1

        override operator fun next(): Boolean {
            if (this._currentValue < calcEnd) {
                this._currentValue = start
                setResult(_currentValue)
                return true
            } else {
                --this._currentValue
                setResult(_currentValue)
                return false
            }
        }
    }

    private class ArrayStep(resultArray: IntArray, resultIndex: Int, private val values: IntArray) : MemberStep(resultArray, resultIndex) {
        private var _currentIndex = 0
        private val calcEnd: Int

        init {
            if (values.size == 0)
                throw IllegalArgumentException()
            setResult(values[0])
            this.calcEnd = values.size - 1
        }

        override val capacity: Int
            get() = values.size

        override operator fun next(): Boolean {
            // With values [5, 7], calcEnd is 1: the first next() writes 7, and the second wraps
            // back to 5 and returns true.
            if (_currentIndex >= calcEnd) {
                this._currentIndex = 0
                setResult(values[0])
                return true
            } else {
                setResult(values[++this._currentIndex])
                return false
            }
        }
    }



    /**
     * Maps the current value at fromIndex to mapCount values via mapFunc and steps through them,
     * advancing the source step once all mapped values have been visited.
     */
    private class MapStep(private val resultArray: IntArray, private val _sourceStepItem: MemberStep?, private val fromIndex: Int, targetIndex: Int, private val mapCount: Int, private val mapFunc: (Int, IntArray) -> Unit) : MemberStep(resultArray, targetIndex) {

        /**
         * Buffer refilled by mapFunc from the current fromIndex value; mapCount must be at least
         * one because values[0] is read straight away.
         */
        private val values: IntArray
        private var _currentMapIndex = 0
        private val mapEnd: Int

        init {

            values =IntArray(mapCount)
            // Relies on the source step having already written its first value to fromIndex.
            mapFunc(resultArray.get(fromIndex), values)
            setResult(values[0])

            mapEnd = mapCount - 1
        }

        /**
         * Assumes every source value maps to exactly mapCount values.
         */
        override val capacity: Int
            get() = if (_sourceStepItem == null) this.mapCount else _sourceStepItem.capacity * this.mapCount

        override operator fun next(): Boolean {
            if (this._currentMapIndex < mapEnd) {
                setResult(values[++this._currentMapIndex])
                return false
            } else {
                // With no source there is nothing to advance, so each full pass over the mapped
                // values counts as a wrap.
                if (this._sourceStepItem == null || _sourceStepItem.next()) {
                    this._currentMapIndex = 0
                    // The source has just moved on, so the mapped values are recomputed for its
                    // new value before the first is written.
                    mapFunc(resultArray.get(fromIndex), values)
                    setResult(values[0])
                    return true
                } else {
                    // The source advanced without wrapping, so there is no carry to the preceding
                    // step, only a fresh mapped list for the new source value.
                    this._currentMapIndex = 0
                    mapFunc(resultArray.get(fromIndex), values)
                    setResult(values[0])
                    return false
                }
            }
        }
    }
}
