/*
 * Splits a growing index space into consecutive ranges, each with its own element byte size, and
 * maps an index to its range and file position. Ranges are only appended: add or addOrUpdate cuts
 * the open-ended last range at a new start. The ranges therefore stay sorted and contiguous from
 * 0, and the last one always reaches Int.MAX_VALUE. getRange caches its last answer, and every
 * mutation clears that cache.
 */
package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.tools.Res

/**
 * 不定长数据集合
 */
abstract class DynamicSizeRangeCollectionT<T : DynamicSizeRange> {
    private var _items: Array<DynamicSizeRange> = emptyArray()
    private var _lastGetRange: T? = null

    @Suppress("UNCHECKED_CAST")
    private fun elementData(index: Int) = _items[index] as T

    /**
     * @param start 区段起始的索引
     * @param length 区段长度
     * @param elementByteSize 区段中每个元素的数据长度
     * @param position 区段数据的起始位置, 定位在所在文件的位置
     */
    protected abstract fun createRange(start: Int, length: Int, elementByteSize: Int, position: Long): T

    /**
     * Example: add(0,1), add(10,2), add(15,4) gives [0,10) at position 0, [10,15) at position 10
     * and [15,MAX) at position 10+2*5=20.
     */
    fun add(start: Int, elementSize: Int) {
        require(elementSize > 0)
        if (_items.isEmpty()) {
            require(start == 0)
            _items = arrayOf(createRange(0, Int.MAX_VALUE, elementSize, 0))
        } else {
            val i = _items.lastIndex
            val r0 = _items[i]
            require(start > r0.start)

            val r1 = this.createRange(r0.start, start - r0.start, r0.elementByteSize, r0.position)
            // The new range's data begins right after the bytes of the shortened range.
            val r2 = this.createRange(start, Int.MAX_VALUE, elementSize, r0.position + r0.elementByteSize.toLong() * r1.length)

            _items = Array(this._items.size + 1) { index ->
                when (index) {
                    i -> r1
                    i + 1 -> r2
                    else -> _items[index]
                }
            }
        }

        // The cached range may be the one just replaced, whose end has changed.
        _lastGetRange = null
    }

    fun addOrUpdate(start: Int, elementSize: Int) {
        require(elementSize > 0)
        if (_items.isEmpty()) {
            require(start == 0)
            _items = arrayOf(createRange(0, Int.MAX_VALUE, elementSize, 0))
        } else {
            val i = _items.lastIndex
            val r0 = _items[i]
            require(start >= r0.start)
            // Same start: the last range keeps its position and length but takes the new element
            // size.
            if (start == r0.start) {
                val r1 = this.createRange(start, r0.length, elementSize, r0.position)
                _items[i] = r1
            } else {
                val r1 = this.createRange(r0.start, start - r0.start, r0.elementByteSize, r0.position)
                val r2 = this.createRange(start, Int.MAX_VALUE, elementSize, r0.position + r0.elementByteSize.toLong() * r1.length)

                _items = Array(this._items.size + 1) { index ->
                    when (index) {
                        i -> r1
                        i + 1 -> r2
                        else -> _items[index]
                    }
                }
            }
        }

        _lastGetRange = null
    }

    val count get() = _items.size

    operator fun get(rangeIndex: Int) = elementData(rangeIndex)
    fun getRange(index: Int): T {
        val r0 = _lastGetRange
        if (r0 != null && r0.include(index))
            return r0

        // With one to three ranges, an index not found in a later range falls back to range 0
        // without a check.
        val r1 = when (_items.size) {
            0 -> throw Res.getRuntimeException(Res.DynamicSizeRangeCollectionTException_1)
            1 -> elementData(0)
            2 -> if (_items[1].include(index)) elementData(1) else elementData(0)
            3 -> getRangeFor3(index)
            else -> getRangeForOther(index)
        }

        _lastGetRange = r1
        return r1
    }

    @Suppress("UNCHECKED_CAST")
    private fun getRangeForOther(index: Int): T {
        // Binary search over the sorted ranges; an index in no range throws.
        var low = 0
        var high = _items.size - 1

        var mid = 0
        var r1: DynamicSizeRange? = null
        while (low <= high) {
            mid = (low + high) / 2
            r1 = _items[mid]
            if (index < r1.start) {
                high = mid - 1
            } else if (r1.include(index)) {
                return r1 as T
            } else {
                low = mid + 1
            }
        }

        throw Res.getRuntimeException(Res.CommonException_3)
    }

    private fun getRangeFor3(index: Int): T {
        return if (_items[2].include(index)) elementData(2)
        else if (_items[1].include(index)) elementData(1)
        else elementData(0)
    }

    fun build(twoStart: Int, threeStart: Int, fourStart: Int) {
        // Range 0 gets element size 1 unless one of the given starts is 0, and a negative start
        // skips that size. Starts must rise: build(5,-1,20) gives [0,5) size 1, [5,20) size 2 and
        // [20,MAX) size 4.
        if (twoStart != 0 && threeStart != 0 && fourStart != 0) {
            this.add(0, 1)
        }

        if (twoStart >= 0)
            this.add(twoStart, 2)

        if (threeStart >= 0)
            this.add(threeStart, 3)

        if (fourStart >= 0)
            this.add(fourStart, 4)
    }
}
