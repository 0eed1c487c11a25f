/*
 * Builds a black-list aggregation shield rule from a name and an array of dimension names kept in
 * x. The array can be set directly or taken from an existing BlackList's shield dimensions, and
 * build turns it into a rule against a DimensionCollection.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer.metadata.AggShieldRule
import kd.bos.olapServer.metadata.BlackList
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.getNotSupportedException

class AggShieldRuleBlackListBuilder(x: XObject) : AggShieldRuleBuilder(x) {

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }
    @JsonIgnore
    constructor(name:String):this(){
        this.name = name
    }

    constructor(source: BlackList) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            this.name = source.name
            items = source.shieldDimensions.map { it.name }.toTypedArray()
        }
    }

    var items: Array<String>
        get() {
            // The array is kept as one JSON string, so each read parses it again and each write
            // replaces the whole value.
            return JsonHelper.mapper.readValue(x.getValue(ITEMS_FIELD) as String, kotlin.Array<String>::class.java)
        }
        set(value) {
            x.setValue(ITEMS_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }

    override fun build(dimensions: DimensionCollection): AggShieldRule {
        // An empty array is refused with an exception carrying the rule's name.
        if(items.size == 0)
            throw Res.aggShieldRuleBlackListBuilderException_1.getNotSupportedException(name)
        return BlackList.buildBlackList(x.id, name, items, dimensions)
    }

    companion object {
        val ITEMS_FIELD = XSystemFieldContainer.registerStringField(
            "items",
            401
        )
    }

}
