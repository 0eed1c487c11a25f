/*
 * Builds, for a dimension key, a per-dimension Boolean aggregation mask by ANDing the shield-rule
 * masks of key members in the dimensions listed in ruleScanner. With no listed dimensions, every
 * call returns one shared always-true set. Otherwise each call resets and reuses the same
 * resultCache, so a returned mask is overwritten by the next call on that instance.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IImmutableListBoolean
import kd.bos.olapServer.collections.ImmutableBitSet
import kd.bos.olapServer.collections.MutableBitSet
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.DimensionCollection

class AggShieldRuleMasker internal constructor(private val dims: DimensionCollection,
                                               private val ruleScanner: IntArray) {
    /**
     * All-true template copied into resultCache at the start of each call.
     */
    private val initCache = MutableBitSet.create(dims.count, true)
    private val resultCache = MutableBitSet.create(dims.count, true)
    private val alwaysTrueResult = if (ruleScanner.isEmpty()) ImmutableBitSet.createAlwaysTrue(dims.count) else null

    fun clone(): AggShieldRuleMasker {
        return AggShieldRuleMasker(dims, ruleScanner)
    }

    /**
     * Example: ruleScanner [2] and key[2]=5, where member 5 of dimension 2 has a rule, gives
     * all-true ANDed with that member's rule mask.
     */
    fun getAggMask(key: IDimensionKeys): IImmutableListBoolean {
        if (alwaysTrueResult != null) {
            return alwaysTrueResult
        }

        val mask = resultCache.also { it.copyFrom(initCache) }
        for (dimPosition in ruleScanner) {
            val dimension = dims[dimPosition]
            val memberPosition = key[dimPosition]
            if (dimension.isDefinedRule(memberPosition)) {
                dimension.members[memberPosition].aggShieldRuleMasker?.let {
                    mask.and(it.getAggShieldRuleMask(key))
                }
            }
        }
        return mask
    }
}
