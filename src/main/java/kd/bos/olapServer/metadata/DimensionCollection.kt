package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet

class DimensionCollection(elements: Array<Dimension>, private val parentName: String) :
    ArrayMetadataCollection<Dimension>(elements) {
    internal val noneAggShieldRuleMasker: IAggShieldRuleMasker
    override fun getParentName(): String {
        return "Cube[" + parentName + ']'
    }

    init {
        // Built once for the collection, with one true bit for each dimension in it.
        noneAggShieldRuleMasker = CachedAggShieldRuleMasker(
            AggShieldRule.None,
            ImmutableBitSet.createWithTrue(count)
        )
    }
}
