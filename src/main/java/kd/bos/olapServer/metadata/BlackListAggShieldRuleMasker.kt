/*
 * Mask source for a black-list rule that gives the same bit set for every key. The constructor
 * builds that one bit set from the cube's dimension count and the positions of the shielded
 * dimensions, and both getters return it whatever key they are given.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet
import kd.bos.olapServer.dataEntities.IDimensionKeys

class BlackListAggShieldRuleMasker internal constructor(
        override val source: BlackList,
        dimensions: DimensionCollection) : IAggShieldRuleMasker {
    private val _mask: ImmutableBitSet

    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return this._mask
    }

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return this._mask
    }

    init {
        val currentRule = source
        val count = dimensions.count
        val shieldCount: Int = currentRule.shieldDimensions.count
        val shieldPositions = IntArray(shieldCount)
        for (index in 0 until shieldCount) {
            val dim = currentRule.shieldDimensions.get(index)
            shieldPositions[index] = dim.position
        }
        // For example, with 5 dimensions and shielded positions 1 and 3, the set has size 5 and
        // createWithFalse gets [1, 3].
        this._mask = ImmutableBitSet.createWithFalse(count, shieldPositions)
    }

}
