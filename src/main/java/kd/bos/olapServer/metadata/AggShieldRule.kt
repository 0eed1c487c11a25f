/*
 * Defines aggregation shield rules, which build a masker for a member, plus three built-in
 * singleton rules that all use xId -1.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.NotSupportedException

abstract class AggShieldRule(xId: Int, override val name: String) : AbstractMetadata(xId), IMetadataItem {
    /**
     * All has no masker, so asking it for one throws NotSupportedException.
     */
    object All : AggShieldRule(-1, "all") {
        override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
            throw NotSupportedException()
        }
    }

    object None : AggShieldRule(-1, "none") {
        override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
            // None ignores the member and returns the masker held by the dimension collection.
            return dimensions.noneAggShieldRuleMasker
        }
    }

    object Other : AggShieldRule(-1, "other") {
        override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
            // Other builds its masker from the member's own dimension, passing the total number of
            // dimensions.
            return member.dimension.getOtherAggShieldRuleMasker(dimensions.count)
        }
    }

    abstract fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker
}
