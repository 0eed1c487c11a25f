/*
 * Holds a cube's valid-data rules and lazily combines them into one key filter. Each
 * DefaultValidDataRule becomes an OR of its valid sets, each set an AND of its filter items
 * converted to dimension filters, and all rules are ANDed together. With no rules, the shared
 * always-true filter is used; otherwise the built filter is frozen once before it is handed out.
 * Any other rule type throws NotSupportedException.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.OrFilter

class ValidDataRuleCollection(elements:Array<ValidDataRule>, private val cubeName:String):
    ArrayMetadataCollection<ValidDataRule>(elements) {

    /**
     * Names the owning cube, in the form Cube[name].
     */
    override val parentName: String
        get() = "Cube[${cubeName}]"

    // 各规则之间为与关系，规则内各有效集合之间为或关系；无规则时恒为真
    val validFilter: IDimensionKeysFilter by lazy {
        val filter = buildValidFilter()
        if (filter == null)
            AlwaysTrueDimensionKeysFilter
        else {
            filter.freeze()
            filter
        }
    }
    private fun buildValidFilter(): AndFilter? {
        val resultFilter = AndFilter()
        for (rule in this) {
            val orFilter = OrFilter()
            if (rule is DefaultValidDataRule) {
                for (validSet in rule.validSets) {
                    val andFilter = AndFilter()
                    for (filterItem in validSet.filterItems) {
                        andFilter.add(filterItem.toDimensionFilter())
                    }
                    orFilter.add(andFilter)
                }
            } else {
                throw NotSupportedException()
            }

            resultFilter.add(orFilter)
        }
        return if (resultFilter.size > 0) resultFilter else null
    }
}
