/*
 * Masker for GroupAndMultiRule. It reads the key's value at the group-by dimension's position and
 * uses it as an index into the precomputed bit set arrays. That value must lie within the group-by
 * member count, or the array access throws.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet
import kd.bos.olapServer.dataEntities.IDimensionKeys

class GroupAndMultiRuleAggShieldRuleMasker(override val source: AggShieldRule,
                                           private val groupByDimensionPosition: Int,
                                           private val aggShieldRuleBitSets: Array<ImmutableBitSet>,
                                           private val storedShieldRuleBitSets: Array<ImmutableBitSet>) : IAggShieldRuleMasker {

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        // For example, if the group-by dimension is at position 2 and key[2] is 5, this returns
        // storedShieldRuleBitSets[5].
        return this.storedShieldRuleBitSets[key[this.groupByDimensionPosition]]
    }

    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return this.aggShieldRuleBitSets[key[this.groupByDimensionPosition]]
    }
}
