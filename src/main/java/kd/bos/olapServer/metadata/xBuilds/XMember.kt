/*
 * Holds a member's optional aggregation-shield masker and its original aggregation expression. For
 * DynamicCalc members only, it also builds the expanded expression on first request and caches it.
 * Expansion goes through a private dependency container. That container wraps each DynamicCalc
 * member it meets in a WrapExpressionMetadata, which lets the base container read originals and
 * store expanded results. A wrapper reuses any expanded expression already cached on its member.
 * Double-checked locking on the member, backed by a volatile field, means the member builds its
 * expansion once and then keeps returning the cached result.
 */
package kd.bos.olapServer.metadata.xBuilds

import java.util.HashMap
import java.util.UUID

import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.metadata.AbstractAggUnitDependencyContainer
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.IAggShieldRuleMasker
import kd.bos.olapServer.metadata.IWrapAggUnit
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes

class XMember(
    xId: Int,
    name: String,
    aliases: Collection<String>,
    position: Int,
    id: UUID,
    dimension: Dimension,
    storageType: MemberStorageTypes
) : Member(xId, name, aliases, position, id, dimension, storageType){
    private var _aggShieldRuleMasker: IAggShieldRuleMasker? = null
    private var _originalExpression: MultiDimensionAggUnit? = null
    /**
     * This is volatile so that the unlocked read in tryGetExpandedExpression sees the value stored
     * inside buildExpandedExpression's lock.
     */
    @Volatile
    private var _expandedExpression: MultiDimensionAggUnit? = null

    override val aggShieldRuleMasker: IAggShieldRuleMasker?
        get() = _aggShieldRuleMasker

    override fun tryGetOriginal(): MultiDimensionAggUnit? = _originalExpression

    /**
     * Members that are not DynamicCalc get null even when an original expression is set.
     */
    override fun tryGetExpandedExpression(): MultiDimensionAggUnit? = if (storageType == MemberStorageTypes.DynamicCalc) {
        _expandedExpression?: buildExpandedExpression()
    } else {
        null
    }

    fun resetOriginalExpression(expression: MultiDimensionAggUnit?) {
        _originalExpression = expression
    }

    private class WrapExpressionMetadata(val member: XMember): IWrapAggUnit {
        private var _expandedExpression: MultiDimensionAggUnit? = null

        override var expandedExpression: MultiDimensionAggUnit?
            get() = _expandedExpression ?: member._expandedExpression?.apply { _expandedExpression = this }
            set(value) {
                _expandedExpression = value
            }

        override var expanding: Boolean = false

        override val original: MultiDimensionAggUnit
            get() {
                // With no original set, each read returns a fresh MultiDimensionAggUnit built from
                // the member itself.
                return member.tryGetOriginal() ?: MultiDimensionAggUnit(member)
            }
    }

    /**
     * The check is repeated under the lock, so a thread that lost the race returns the value
     * another thread just stored instead of expanding again.
     */
    private fun buildExpandedExpression(): MultiDimensionAggUnit = synchronized(this) {
        var value = _expandedExpression
        if (value == null) {
            // A new container is made for each build, so its wrapper map lives only for this one
            // expansion.
            val adc = InnerAggUnitDependencyContainer()
            value = adc.getExpandedUnit(this)
            _expandedExpression = value
        }
        value
    }

    fun resetAggShieldRuleMasker(newValue: IAggShieldRuleMasker) {
        _aggShieldRuleMasker = newValue
    }

    private class InnerAggUnitDependencyContainer : AbstractAggUnitDependencyContainer() {
        private val _memberUnits = HashMap<Member, WrapExpressionMetadata>()

        override fun getWrapAggUnit(member: Member): IWrapAggUnit? {
            val value = _memberUnits[member]
            if (value != null)
                return value

            // Only DynamicCalc members are wrapped, and the cast throws if such a member is not an
            // XMember; all other members return null.
            if (member.storageType == MemberStorageTypes.DynamicCalc) {
                return WrapExpressionMetadata(member as XMember).apply {
                    _memberUnits[member] = this
                }
            }
            return null
        }
    }
}
