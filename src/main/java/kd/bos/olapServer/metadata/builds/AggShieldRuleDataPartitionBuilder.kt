/*
 * Builds a GroupAndMultiRule that splits Period members for aggregation shielding, driven by a
 * list of past-period names kept as JSON text on the XObject. build() keeps only the past periods
 * that exist as stored Period members. It starts from the roots found by findRootNotes and
 * descends through dynamic-calc formulas with setAggShieldRule, sorting members into three sets.
 * Each set is paired with a BlackList over a different group of dimensions.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer.collections.objectModel.ImmutableArray
import kd.bos.olapServer.metadata.AggShieldRule
import kd.bos.olapServer.metadata.BlackList
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.GroupAndMultiRule
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.JsonHelper

class AggShieldRuleDataPartitionBuilder(x: XObject) : AggShieldRuleBuilder(x) {

    /**
     * Jackson entry point: it creates an empty record and stamps the type tag before Jackson sets
     * the deserialized properties.
     */
    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    @JsonIgnore
    constructor(name: String) : this() {
        this.name = name
    }

    /**
     * Copies the name and past periods from an existing rule, with the writes done inside
     * XObject.loading, which is given the source's xId.
     */
    constructor(source: GroupAndMultiRule) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            this.name = source.name
            this.pastPeriods = source.pastPeriods
        }
    }

    /**
     * Held as JSON array text, so ["P01","P02"] is stored as one string. Each get parses a fresh
     * array, so editing the returned array does not change the record; assign a new array instead.
     */
    var pastPeriods: Array<String>
        get() {
            val str = x.getValue(PAST_PERIODS_FIELD) as String
            return JsonHelper.mapper.readValue(str, Array<String>::class.java)
        }
        set(value) {
            x.setValue(PAST_PERIODS_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }

    /**
     * Returns true for a past period, or for a dynamic-calc member whose factors all return true.
     * Example: Q1 = P01+P02+P03 with all three past puts Q1 and the factors in set 0 and the
     * factors in set 1. With only P01 and P02 past, those two go to set 2 and the result is false.
     */
    private fun setAggShieldRule(node: Member, memberSets: Array<HashSet<Member>>, pastPeriodsSet: Set<String>): Boolean {
        when {
            pastPeriodsSet.contains(node.name) -> {
                memberSets[0].add(node)
                return true
            }
            // A dynamic-calc member with no original expression, and any member that is neither
            // past nor dynamic-calc, falls through to false.
            node.storageType.isDynamicCalc -> {
                // 1、全为时间成员允许过滤
                // 2、部分为时间成员禁止过滤
                val originalExp = node.tryGetOriginal()
                if (originalExp != null) {
                    val aggFactors = originalExp.factors
                    val ps = ArrayList<Member>()
                    for (aggFactor in aggFactors) {
                        val member = aggFactor.factor
                        // Recurses through nested formulas. A member reached from several parents
                        // is added only once, because the sets are hash sets.
                        if (setAggShieldRule(member, memberSets, pastPeriodsSet)) {
                            ps.add(member)
                        }
                    }
                    when {
                        // A formula with no factors gives 0 == 0, so the member counts as all-past
                        // and returns true.
                        ps.size == aggFactors.size -> {
                            memberSets[0].add(node)
                            for (aggFactor in aggFactors) {
                                memberSets[0].add(aggFactor.factor)
                                memberSets[1].add(aggFactor.factor)
                            }
                            return true
                        }
                        ps.size < aggFactors.size -> {
                            for (member in ps) {
                                memberSets[2].add(member)
                            }
                            return false
                        }
                        else -> throw  RuntimeException()
                    }
                }
            }
        }
        return false
    }

    /**
     * Roots are the members that are not a factor of any dynamic-calc formula. For Q1 = P01+P02,
     * P01 and P02 are removed and Q1 stays. The work is done on a copy, and the result order
     * follows the hash set's order.
     */
    private fun findRootNotes(members: MemberCollection): List<Member> {
        val memberSet = members.toHashSet()
        for (member in members) {
            when {
                member.storageType.isDynamicCalc -> {
                    val originalExp = member.tryGetOriginal()
                    if (originalExp != null) {

                        val factors = originalExp.factors ?: continue
                        for (factor in factors) {
                            memberSet.remove(factor.factor)
                        }
                    }
                }
            }
        }
        return memberSet.toList()
    }

    override fun build(dimensions: DimensionCollection): AggShieldRule {
        // 取时期维
        val periodDimension = dimensions.get("Period")
        val periodMembers = periodDimension.members

        // A name missing from Period, or naming a non-stored member, is dropped. A listed
        // dynamic-calc Q1 can then only qualify through its factors.
        val pastPeriodsSet = (pastPeriods.filter { periodMembers.contains(it) && periodMembers.get(it).storageType.isStored }).toSet()


        val storedShieldNoneMembers = HashSet<Member>();
        val aggShieldNoneOtherMembers = HashSet<Member>();
        val aggShieldNoneImportMembers = HashSet<Member>();
        val memberSets = arrayOf(storedShieldNoneMembers, aggShieldNoneOtherMembers, aggShieldNoneImportMembers)
        val rootMember = findRootNotes(periodMembers);
        for (member in rootMember) {
            when {
                // The recursion's result is ignored here, and the root is added to set 1 either
                // way. A root that is neither dynamic-calc nor past is left out of every set.
                member.storageType.isDynamicCalc -> {
                    // 递归查找（遇到存储项提交何种情况下包含存储项，遇到即包含恢复true）
                    setAggShieldRule(member, memberSets, pastPeriodsSet)
                    memberSets[1].add(member)
                }
                pastPeriodsSet.contains(member.name) -> {
                    memberSets[0].add(member) // 存储排除过滤
                    memberSets[1].add(member) // 汇总列拒绝
                }
            }
        }
        // Entity, Process and AuditTrail are never shielded. Set 0 covers every other dimension,
        // set 1 leaves out Year, and set 2 leaves out Year and Period.
        val shieldDimension = dimensions.filter { isShieldedDimension(it.name) }.toTypedArray();
        // The generated BlackLists get id -1 and a name from this builder's name, so a rule named
        // R yields R_other0, R_other1 and R_other2.
        val storedShieldRules = arrayOf<Pair<AggShieldRule, Array<Member>>>(
            Pair(BlackList(-1, "${name}_other0", ImmutableArray(shieldDimension)), storedShieldNoneMembers.toTypedArray())
        )

        val shieldDimension1 = dimensions.filter { it.name != "Year" && isShieldedDimension(it.name) }.toTypedArray();
        val shieldDimension2 = dimensions.filter { it.name != "Year" && it.name != "Period" && isShieldedDimension(it.name) }.toTypedArray();
        val aggShieldRules = arrayOf<Pair<AggShieldRule, Array<Member>>>(
            Pair(BlackList(-1, "${name}_other1", ImmutableArray(shieldDimension1)), aggShieldNoneOtherMembers.toTypedArray())
            , Pair(BlackList(-1, "${name}_other2", ImmutableArray(shieldDimension2)), aggShieldNoneImportMembers.toTypedArray())
        )

        // Passes the full pastPeriods list, not the filtered set.
        return GroupAndMultiRule(x.id, name, pastPeriods, periodDimension, storedShieldRules, aggShieldRules)
    }

    /**
     * Exact, case-sensitive name comparison.
     */
    private fun isShieldedDimension(dimensionName: String): Boolean {
        if (dimensionName == "Entity" || dimensionName == "Process" || dimensionName == "AuditTrail") {
            return false
        }
        return true
    }

    companion object {
        val PAST_PERIODS_FIELD = XSystemFieldContainer.registerStringField("pastPeriods", 601)
    }
}
