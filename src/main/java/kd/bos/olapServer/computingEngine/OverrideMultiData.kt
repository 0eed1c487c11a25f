/*
 * Stores one entry per dimension: a member position, -1 for "not overridden", or -2, which
 * `isEmptyScope` reports as an empty scope. `equals` and `hashCode` treat an instance with exactly
 * one non-negative override like `OverrideSingleData`. The hash for that case reproduces
 * `OverrideSingleData`'s formula from size, index and value.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.DimensionCollection

class OverrideMultiData(override val dimensions : DimensionCollection, private val overrideArray: IntArray, override val overrideCount: Int) : OverrideData()
{
    companion object {

        private fun getOverrideCount(overrideArray: IntArray): Int {
            // Counts every entry other than -1, so -2 entries are included.
            var overrideCount = 0
            for (i in overrideArray) {
                if (i != -1) overrideCount++
            }
            return overrideCount
        }

        /**
         * Returns the first non-negative (index, value) pair; callers check that one exists before
         * calling.
         */
        private fun getSingleDimensionIndex(overrideArray: IntArray): Pair<Int,Int> {
            for (i in overrideArray.indices) {
                val value = overrideArray[i]
                if (value >= 0){
                    return Pair(i, value)
                }
            }
            throw NotSupportedException()
        }
    }

    constructor(dimensions : DimensionCollection, overrideArray: IntArray) : this(dimensions, overrideArray, OverrideMultiData.getOverrideCount(overrideArray))

    override val count: Int
        get() = overrideArray.size

    override fun get(dimensionIndex: Int): Int {
        return overrideArray[dimensionIndex]
    }

    /**
     * Output indexes are ascending; the array length comes from `overrideCount`, so the filled
     * slots must match it.
     */
    override fun createOverrideDimensionGroup(): OverrideDimensionGroup {
        val overrideDimIndexes = IntArray(this.overrideCount)
        var i = 0
        for (j in overrideArray.indices) {
            if (overrideArray[j] >= 0) {
                overrideDimIndexes[i++] = j
            }
        }
        return OverrideDimensionGroup(overrideDimIndexes)
    }

    override fun isEmptyScope(): Boolean {
        return overrideArray.contains(-2)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        return when (other) {
            is OverrideMultiData -> overrideArray.contentEquals(other.overrideArray)
            is OverrideSingleData -> {
                if(overrideCount == 1 && overrideArray.any { it >= 0 }){
                    val (overrideDimensionIndex, newValue) = OverrideMultiData.getSingleDimensionIndex(overrideArray)
                    newValue == other.get(overrideDimensionIndex)
                } else {
                    false
                }
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = 1
        if (overrideCount == 1 && overrideArray.any { it >= 0 }){
            val (overrideDimensionIndex, newValue) = OverrideMultiData.getSingleDimensionIndex(overrideArray)
            // Example: size 3, index 1, value 4 gives 31 + 3 = 34, then 34 * 31 + 1 = 1055, then
            // 1055 * 31 + 4 = 32709, the same as `OverrideSingleData` produces.
            result = 31 * result + overrideArray.size
            result = 31 * result + overrideDimensionIndex
            result = 31 * result + newValue
        } else {
            var index = 0
            // Mixes each slot's index and value. Example: [2, 4] gives 31, then 963, then 29854,
            // then 925478.
            for (i in overrideArray) {
                result = result * 31 + index
                result = result * 31 + i
                index++
            }
        }
        return result
    }
}
