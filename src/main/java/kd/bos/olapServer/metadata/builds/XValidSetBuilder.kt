/*
 * Wraps an XObject as an editable view of a valid set: the set's dimension filter builders live in
 * the object's filterItems list field. build turns them into an immutable XValidSet that keeps the
 * object's id. The copy constructor goes the other way and fills a fresh XObject from an existing
 * XValidSet.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer.dataSources.XDimensionFilterCollection
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.XValidSet
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XObjectViewList
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

class XValidSetBuilder(@JsonIgnore override val x: XObject) : IXObjectView {

    @JsonCreator
    constructor() : this(XObject())

    constructor(source: XValidSet) : this(XObject()) {
        // The filters are added inside XObject.loading with the source's xId, so they are written
        // while that loading call is active for x.
        XObject.loading(x, source.xId) {
            val filterItems = filterItems
            filterItems.from(source.filterItems)
        }
    }

    /**
     * Created on first access and then cached; the field value is cast to XObjectList, so any
     * other stored type throws ClassCastException.
     */
    val filterItems by lazy {
        val c = x.getValue(FILTERITEMS_FIELD) as XObjectList
        XDimensionFilterBuilderCollection(c)
    }

    /**
     * Each filter builder is built against the given dimensions, keeping list order.
     */
    fun build(dimension: DimensionCollection): XValidSet {
        val filterItems = filterItems.map { it.build(dimension) }
        return XValidSet(x.id, XDimensionFilterCollection(filterItems.toTypedArray()))
    }

    companion object {
        val FILTERITEMS_FIELD = XSystemFieldContainer.registerXObjectListField("filterItems", 1201)
    }

    class XDimensionFilterBuilderCollection(items: XObjectList) : XObjectViewList<XDimensionFilterBuilder>(items, { x -> XDimensionFilterBuilder(x) }) {

        // Appends one new builder per source filter, in order; existing items are kept, so a
        // second call adds duplicates.
        fun from(source: XDimensionFilterCollection) {
            source.forEach { item ->
                val i = XDimensionFilterBuilder(item)
                add(i)
            }
        }
    }
}
