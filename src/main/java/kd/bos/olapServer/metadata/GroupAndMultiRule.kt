/*
 * An aggregation shield rule that picks a different rule for each member of one group-by
 * dimension. The constructor takes two arrays pairing a rule with the members it covers, one for
 * stored data and one for aggregated data. createAggShieldMemberRule turns each array into one bit
 * set per group-by member. It passes both arrays to a masker that picks the bit set from a key's
 * group-by member.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.ImmutableBitSet

class GroupAndMultiRule(xId: Int, name: String,
                        val pastPeriods: Array<String>,
                        private val groupByDimension: Dimension,
                        private val storedShieldRules: Array<Pair<AggShieldRule, Array<Member>>>,
                        private val aggShieldRules: Array<Pair<AggShieldRule, Array<Member>>>) : AggShieldRule(xId, name) {

    private val groupByDimensionPosition = groupByDimension.position

    override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
        // An all-false set as wide as the cube's dimension count; it is the default for unlisted
        // members and is also used for All.
        val notMatchBitSet = ImmutableBitSet.createWithFalse(dimensions.count, intArrayOf())
        val aggBitSets = initBitSets(notMatchBitSet, dimensions, this.aggShieldRules)
        val storedBitSets = initBitSets(notMatchBitSet, dimensions, this.storedShieldRules)

        return GroupAndMultiRuleAggShieldRuleMasker(this, this.groupByDimensionPosition , aggBitSets, storedBitSets)
    }

    private fun initBitSets(notMatchBitSet: ImmutableBitSet, dimensions: DimensionCollection,
                            rules: Array<Pair<AggShieldRule, Array<Member>>>): Array<ImmutableBitSet>{
        // Indexed by member position in the group-by dimension. Every slot starts as the shared
        // not-match set.
        val bitSets = Array(this.groupByDimension.members.count) { _ -> notMatchBitSet }

        for (kv in rules) {
            // None gives an all-true set. BlackList passes its shield dimensions' positions to
            // createWithFalse. Any other rule type throws RuntimeException.
            val set = when(kv.first){
                is AggShieldRule.All ->  notMatchBitSet
                is AggShieldRule.None -> ImmutableBitSet.createWithTrue(dimensions.count, intArrayOf())
                is BlackList -> {
                    val bl = kv.first as BlackList
                    ImmutableBitSet.createWithFalse(dimensions.count, IntArray(bl.shieldDimensions.count) { i -> bl.shieldDimensions[i].position })
                }
                else -> throw RuntimeException()
            }
            // One set instance is shared by all members of a pair. If a member appears in two
            // pairs, the later pair wins.
            for (mem in kv.second) {
                bitSets[mem.position] = set
            }
        }

        return bitSets
    }
}
