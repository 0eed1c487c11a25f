/*
 * Decides whether a dimension key passes by working on a bit per dimension position. The bits
 * start as a copy of init, and a bit is added for each dimension whose aggregate-member filter
 * matches the key's member. Shield-rule masks of defined-rule members are then ANDed in. The key
 * passes only when no bit is left set.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.INumberSetFilter
import kd.bos.olapServer.collections.MutableBitSet
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.DimensionCollection

class StoredFilter(
    private val dims: DimensionCollection,
    private val init:MutableBitSet,
    private val isAggMemberFilters:Array<IsAggMemberFilterPair>,
    private val hasSomeAggShieldRuleDimensions:IntArray
):IDimensionKeysFilter{
    override fun clone(): IDimensionKeysFilter {
        // With no aggregate filters, the answer does not depend on the key: an empty init always
        // passes. A non-empty init with no shield dimensions never passes.
        if(isAggMemberFilters.count()==0){
            if(init.isEmpty){
                return AlwaysTrueDimensionKeysFilter
            }
            else if(hasSomeAggShieldRuleDimensions.count()==0){
                return AlwaysFalseDimensionKeysFilter
            }
        }
        return StoredFilter(dims,init,isAggMemberFilters,hasSomeAggShieldRuleDimensions)
    }

    /**
     * This scratch bitset is overwritten on every match. A clone gets its own copy because clone
     * builds a new instance.
     */
    private val resultCache=MutableBitSet.create(init.size)

    data class IsAggMemberFilterPair(val dimensionPosition:Int, val isAggMemberFilter:INumberSetFilter)

    override fun match(key: IDimensionKeys): Boolean {
        val result=resultCache
        result.copyFrom(init)
        for(p in isAggMemberFilters){
            val i=p.dimensionPosition
            val isAggMemberFilter=p.isAggMemberFilter
            if(isAggMemberFilter.match(key[i])){
                result.setTrue(i)
            }
        }
        // No bit is set from init or from any matching aggregate filter, so the masks are skipped.
        if(result.isEmpty){
            return true
        }
        for(i:Int in hasSomeAggShieldRuleDimensions){
            val dim=dims[i]
            val mi=key[i]
            if(!dim.isDefinedRule(mi)){
                continue
            }
            // Members without a masker leave the bits unchanged.
            val r=dim.members[mi].aggShieldRuleMasker?:continue
            val smp=r.getStoredShieldRuleMask(key)
            result.and(smp)
        }

        return result.isEmpty
    }

    fun reverse():NotStoredFilter = NotStoredFilter(this)
}
