/*
 * Wraps an XObject as a named key/value pair. Both name and value are kept in not-null string
 * fields of that object rather than in this class, so every get and set goes through the XObject.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer.metadata.PropertyValueItem
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

class PropertyValueBuilder(@JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {
    override var name
        get() = x.getValue(NAME_FIELD) as String
        set(value) = x.setValue(NAME_FIELD, value)
    var value
        get() = x.getValue(VALUE_FIELD) as String
        set(value) = x.setValue(VALUE_FIELD, value)
    constructor() : this(XObject())
    constructor(name: String, value: String) : this() {
        this.name = name
        this.value = value
    }
    @JsonIgnore
    constructor(source: PropertyValueItem) : this() {
        XObject.loading(x, source.xId) {
            name = source.name
            value = source.value
        }
    }

    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 551)
        val VALUE_FIELD = XSystemFieldContainer.registerNotNullStringField("value", 552)
    }
}
