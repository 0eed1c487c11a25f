/*
 * Wraps an int array as a key whose equality and hash cover only the first count elements. This
 * lets a longer buffer act as a shorter key. create builds a key from override data by picking the
 * values at a group's dimension indexes.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.tools.Res

/**
 * count may be smaller than data.size, and because it is mutable, changing it changes both
 * equality and hash.
 */
class IntArrayKey @JvmOverloads constructor(val data: IntArray, var count: Int = data.size) {

    operator fun iterator(): IntIterator = IndexIterator()

    operator fun get(index: Int): Int {
        if (index >= 0 && index < count) {
            return data[index]
        } else {
            // Any index at or past count throws, even when it still falls inside data.
            throw Res.getArrayIndexOutOfBoundsException(Res.intArrayKeyException_1, count)
        }
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other == null || other !is IntArrayKey -> false
            count != other.count -> false
            count == 1 -> data[0] == other.data[0]
            else -> {
                for (i in 0 until count) {
                    if (data[i] != other.data[i]) return false
                }
                true
            }
        }
    }

    override fun hashCode(): Int {
        // The result is the same as the loop gives: 31 * 1 + data[0].
        if (count == 1) return 31 + data[0]
        var result = 1
        require(count <= data.size)
        for (i in 0 until count) {
            result = 31 * result + data[i]
        }
        return result
    }

    private inner class IndexIterator : IntIterator() {
        var index = 0
        override fun hasNext() = index < count
        override fun nextInt() = data[index++]
    }

    companion object {
        fun create(data: OverrideData, group: OverrideDimensionGroup): IntArrayKey {
            // For example, indexes [2, 0] produce the key [data[2], data[0]], in the group's index
            // order.
            val mList = IntArray(group.overrideCount)
            group.overrideDimensionIndexes.forEachIndexed { i, dimensionIndex -> mList[i] = data[dimensionIndex] }
            return IntArrayKey(mList)
        }
    }
}
