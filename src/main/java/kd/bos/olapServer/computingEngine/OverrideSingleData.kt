/*
 * Overrides exactly one dimension. `get` returns `newValue` at `overrideDimensionIndex`, -1 at
 * every other valid index, and throws outside 0 until `count`. `hashCode` uses the same sequence
 * as `OverrideMultiData`'s single-override branch, so equal instances of the two classes hash
 * alike.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.tools.Res

class OverrideSingleData(override val dimensions : DimensionCollection, private val overrideDimensionIndex: Int, private val newValue: Int) : OverrideData()
{
    override val overrideCount: Int
        get() = 1

    /**
     * `count` is fixed at construction from the cube's dimension count.
     */
    override val count : Int = dimensions.count

    init {
        require(count > 0)
        require(overrideDimensionIndex >= 0)
        require(newValue >= 0)
    }

    override fun isEmptyScope(): Boolean {
        return newValue == -2
    }

    override fun get(dimensionIndex: Int): Int {
        if (dimensionIndex >= 0 && dimensionIndex < this.count) {
            return if (dimensionIndex == this.overrideDimensionIndex) this.newValue else -1
        } else {
            throw Res.getIndexOutOfBoundsException(Res.overrideSingleDataException_1, this.count)
        }
    }

    override fun createOverrideDimensionGroup(): OverrideDimensionGroup {
        val indexes = intArrayOf(this.overrideDimensionIndex)
        return OverrideDimensionGroup(indexes)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        return when (other) {
            is OverrideSingleData -> overrideDimensionIndex == other.overrideDimensionIndex && count == other.count && newValue == other.newValue
            is OverrideMultiData -> other.overrideCount == 1 && count == other.count && newValue == other.get(overrideDimensionIndex)
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + count
        result = 31 * result + overrideDimensionIndex
        result = 31 * result + newValue
        return result
    }
}
