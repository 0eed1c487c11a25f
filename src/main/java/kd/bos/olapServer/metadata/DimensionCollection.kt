/*
 * Holds a cube's dimensions in order. At construction it builds a masker for the None rule with
 * every dimension position set; for a count of 3, bits 0, 1 and 2 are set.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet

class DimensionCollection(elements: Array<Dimension>, private val cubeName: String) :
    ArrayMetadataCollection<Dimension>(elements) {
    internal val noneAggShieldRuleMasker: IAggShieldRuleMasker
    override val parentName: String
        get() = "Cube[" + cubeName + ']'

    init {
        noneAggShieldRuleMasker = CachedAggShieldRuleMasker(
            AggShieldRule.None,
            ImmutableBitSet.createWithTrue(count, IntArray(count) { it })
        )
    }
}
