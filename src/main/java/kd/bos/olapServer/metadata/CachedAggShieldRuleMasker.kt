/*
 * Masker that wraps a bit set built elsewhere and returns it for every key from both getters.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet
import kd.bos.olapServer.dataEntities.IDimensionKeys

class CachedAggShieldRuleMasker(
        override val source: AggShieldRule,
        private val mark: ImmutableBitSet) : IAggShieldRuleMasker {
    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return this.mark
    }

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return this.mark
    }
}
