/*
 * Black-list aggregation shield rule, naming a fixed set of the cube's dimensions to shield.
 * buildBlackList turns dimension names into Dimension objects, and the rule hands out one masker
 * that it creates on first use and caches.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.objectModel.ImmutableArray
import kd.bos.olapServer.tools.Res

class BlackList(xId: Int,
                name: String,
                shieldDimensions: ImmutableArray<out Dimension>) : AggShieldRule(xId, name) {
    val shieldDimensions: ImmutableArray<Dimension>
    private var _cachedMasker: BlackListAggShieldRuleMasker? = null

    init {
        // The out-projected array is cast so the field can be exposed as
        // ImmutableArray<Dimension>.
        this.shieldDimensions = shieldDimensions as ImmutableArray<Dimension>
    }

    /**
     * The first call's dimensions build the masker, and later calls return that same masker
     * whatever dimensions or member they pass.
     */
    override fun createAggShieldMemberRule(dimensions: DimensionCollection, member: Member): IAggShieldRuleMasker {
        return if (_cachedMasker != null) _cachedMasker!! else {
            val created = BlackListAggShieldRuleMasker(this, dimensions)
            _cachedMasker = created
            created
        }
    }

    companion object {
        fun buildBlackList(xId: Int, name: String, items: Array<String>, dimensions: DimensionCollection): BlackList {
            // Names are compared as exact strings, so ["A","A"] fails here while ["A","a"] passes
            // this check.
            if (items.toSet().size != items.size) {
                throw Res.getRuntimeException(Res.AggShieldRuleException_1, *arrayOf(items.contentToString()))
            } else {
                val length = items.size
                // Each name is resolved through dimensions.get, in the order given.
                val values = Array(length) { i -> dimensions.get(items[i]) }
                return BlackList(xId, name, ImmutableArray(values))
            }
        }
    }
}
