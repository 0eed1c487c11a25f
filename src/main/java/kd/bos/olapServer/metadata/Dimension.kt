/*
 * Base class for a named cube dimension whose members come from subclasses. It validates the name
 * and both formats at construction. On first use it builds two position filters from members: one
 * for members that are not stored and one for members that carry an agg shield rule. Each filter
 * is cached along with a flag saying whether any member matched. It also caches a masker that
 * marks only this dimension's position for the Other rule.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.INumberSetFilter
import kd.bos.olapServer.collections.ImmutableBitSet
import kd.bos.olapServer.collections.NumberSetFilter
import kd.bos.olapServer.tools.StringValidator

abstract class Dimension(
    xId: Int,
    override val name: String,
    override val aliases: Collection<String>,
    val allowNull: Boolean,
    val continuousData: Boolean,
    val dataFormat: String,
    val indexFormat: String,
    val position: Int
) : AbstractMetadata(xId), IMetadataItem, IAliasedItem {
    private var _isDynamicCalcList: INumberSetFilter? = null
    /**
     * Set to true only when a non-stored member is found. Otherwise it stays null, which the
     * getter reads as false.
     */
    private var _hasSomeCalculatedMember: Boolean? = null
    private var _isDefinedRuleList: INumberSetFilter? = null
    private var _hasAnyAggShieldRule: Boolean? = null
    private var _otherAggShieldRuleMasker: IAggShieldRuleMasker? = null

    abstract val members: MemberCollection

    abstract val memberCount: Int

    abstract val defaultMember: Member?

    val caption: String
        get() {
            throw RuntimeException()
        }

    val description: String
        get() {
            throw RuntimeException()
        }

    init {
        StringValidator.validate(name)
        // Both formats must be non-empty; an empty one makes require throw
        // IllegalArgumentException.
        require(dataFormat.length > 0)
        require(indexFormat.length > 0)
    }

    fun isCalculated(memberPosition: Int): Boolean {
        val fl = initIsDynamicCalcList()
        return fl.match(memberPosition)
    }

    fun getHasSomeCalculatedMember(): Boolean {
        // Called only to fill _hasSomeCalculatedMember before it is read.
        initIsDynamicCalcList()
        return _hasSomeCalculatedMember == true
    }

    fun isCalculatedMemberFilter(): INumberSetFilter {
        return initIsDynamicCalcList()
    }

    // lazily builds the set of positions of members that are not stored
    private fun initIsDynamicCalcList(): INumberSetFilter {
        var isDynamicCalcList = _isDynamicCalcList
        if (isDynamicCalcList == null) {
            // The builder size is capped at 2048. A dimension with 10000 members passes 2048, and
            // one with 40 passes 40.
            val builder = NumberSetFilter(minOf(members.count, 2048))
            for (member in members) {
                // Any storage type other than Stored counts as calculated; the comparison is by
                // identity.
                if (member.storageType !== MemberStorageTypes.Stored) {
                    builder.add(member.position)
                    _hasSomeCalculatedMember = true
                }
            }
            isDynamicCalcList = builder.whiteListFilter
            // Once cached, the filter is reused, so later reads do not look at members again.
            _isDynamicCalcList = isDynamicCalcList
        }
        return isDynamicCalcList
    }


    fun isDefinedRule(memberPosition: Int): Boolean {
        val fl = initAggRuleList()
        return fl.match(memberPosition)
    }

    // lazily builds the set of positions of members that define an agg shield rule
    private fun initAggRuleList(): INumberSetFilter {
        var isDefinedRuleList = _isDefinedRuleList
        if (isDefinedRuleList == null) {
            val builder = NumberSetFilter(minOf(members.count, 2048))
            var hasAnyRule = false
            for (m in members) {
                val masker = m.aggShieldRuleMasker
                if (masker != null) {
                    builder.add(m.position)
                    hasAnyRule = true
                }
            }
            isDefinedRuleList = builder.whiteListFilter
            _isDefinedRuleList = isDefinedRuleList
            // The flag is written in the same step as the list, so it is valid whenever
            // _isDefinedRuleList is non-null.
            _hasAnyAggShieldRule = hasAnyRule
        }
        return isDefinedRuleList
    }

    fun getHasAnyAggShieldRule(): Boolean {
        // Checks the list rather than the flag, because both are filled together.
        if (_isDefinedRuleList == null) {
            initAggRuleList()
        }
        return _hasAnyAggShieldRule == true
    }

    /**
     * The masker is built on the first call and reused after that. The dimensionCount from that
     * first call fixes its size, and later arguments are ignored.
     */
    fun getOtherAggShieldRuleMasker(dimensionCount: Int): IAggShieldRuleMasker {
        var otherAggShieldRuleMasker = _otherAggShieldRuleMasker

        if (otherAggShieldRuleMasker == null) {
            otherAggShieldRuleMasker = CachedAggShieldRuleMasker(
                AggShieldRule.Other,
                ImmutableBitSet.createWithTrue(dimensionCount, intArrayOf(position))
            )
            _otherAggShieldRuleMasker = otherAggShieldRuleMasker
        }
        return otherAggShieldRuleMasker
    }

    override fun toString(): String {
        return "Dimension[$position]:$name (Members=${members.count},AllowNull=${allowNull})"
    }
}
