/*
 * Stores a dimension filter in an XObject as the dimension name plus a JSON array of member UUID
 * strings, and rebuilds the filter from a DimensionCollection. The source constructor converts
 * each member ID to text. build reverses this by looking up each member by UUID and keeps the
 * XObject id on the resulting filter.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.UUID
import kd.bos.olapServer.dataSources.XDimensionFilter
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.JsonHelper

class XDimensionFilterBuilder(@JsonIgnore override val x: XObject): IXObjectView {
    @JsonCreator
    constructor() : this(XObject())
    constructor(source: XDimensionFilter) : this(XObject()) {
        XObject.loading(x, source.xId) {
            dimension = source.dimension.name
            members = source.members.map { it.ID.toString() }.toTypedArray()
        }
    }

    var dimension
        get() = x.getValue(DIMENSION_FIELD) as String
        set(value) = x.setValue(DIMENSION_FIELD, value)

    // member ids are stored as a JSON array of UUID strings
    var members
        get() = (x.getValue(MEMBERS_FIELD) as String).let { JsonHelper.mapper.readValue(it, Array<String>::class.java) }
        set(value) = x.setValue(MEMBERS_FIELD, JsonHelper.mapper.writeValueAsString(value))

    fun build(dims: DimensionCollection): XDimensionFilter {
        val dimension = dims.get(this.dimension)
        val filter = DimensionFilter(dimension)
        members.forEach {
            // UUID.fromString throws IllegalArgumentException on text that is not a UUID, so one
            // malformed stored member stops the whole build.
            filter.members.add(dimension.members.get(UUID.fromString(it)))
        }
        return XDimensionFilter(x.id, filter)
    }
    companion object {
        val DIMENSION_FIELD = XSystemFieldContainer.registerNotNullStringField("dimension", 1101)
        val MEMBERS_FIELD = XSystemFieldContainer.registerNotNullStringField("members", 1102)
    }
}
