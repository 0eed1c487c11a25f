/*
 * Describes a measure as a mutable, JSON-serialisable builder whose properties are all read from
 * and written to a backing XObject through registered system fields, so the XObject holds all of
 * its state. It can be created empty, from a name, or copied from an existing Measure inside
 * XObject.loading using the source's xId. build turns it into a Measure at a given position, first
 * choosing a data format from the data type when none was recorded.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.metadata.IAliasedItem
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.Res

class MeasureBuilder(
        @field:JsonIgnore override val x: XObject
) : IXObjectView, INamedBuilder, IAliasedItem {
    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 101)
        /**
         * dataType is stored as an OlapDataTypes enum name, so the registered default "object"
         * matches the object constant read by valueOf in the getter.
         */
        val DATATYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("dataType", 102, "object")
        val ALLOWNULL_FIELD = XSystemFieldContainer.registerBooleanField("allowNull", 103)
        val ISLIST_FIELD = XSystemFieldContainer.registerBooleanField("isList", 104)
        val DATAFORMAT_FIELD = XSystemFieldContainer.registerNotNullStringField("dataFormat", 105)
        val ALIAS_FIELD = XSystemFieldContainer.registerStringField("alias", 106)
    }

    @JsonCreator
    constructor() : this(XObject())

    @JsonIgnore
    constructor(name: String) : this() {
        this.name = name
    }

    @JsonIgnore
    constructor(source: Measure) : this() {
        XObject.loading(this.x, source.xId) {
            name = source.name
            aliases = source.aliases
            dataType = source.dataType
            allowNull = source.allowNull
            isList = source.isList
            dataFormat = source.dataFormat
        }
    }

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            x.setValue(NAME_FIELD, value)
        }
    /**
     * Aliases are kept as one joined string in the private alias field and are split again on
     * every read.
     */
    override var aliases: Collection<String>
        @JsonIgnore
        get() = IAliasedItem.Utils.splitAlias(alias)
        @JsonIgnore
        set(value) {
            alias = IAliasedItem.Utils.joinAlias(value)
        }
    private var alias: String?
        get() = x.getValueWithNull(ALIAS_FIELD) as String?
        set(value) {
            x.setValue(ALIAS_FIELD, value)
        }
    var dataType: OlapDataTypes
        get() {
            return OlapDataTypes.valueOf(x.getValue(DATATYPE_FIELD) as String)
        }
        set(value) {
            x.setValue(DATATYPE_FIELD, value.name)
        }
    var allowNull: Boolean
        get() {
            // This returns the effective value, not the stored one: object-typed or list measures
            // report true even when the stored flag is false, so reading the value and writing it
            // back can change the stored flag.
            return x.getValue(ALLOWNULL_FIELD) as Boolean || dataType == OlapDataTypes.`object` || this.isList
        }
        set(value) {
            x.setValue(ALLOWNULL_FIELD, value)
        }
    @get:JsonProperty("isList")
    @set:JsonProperty("isList")
    var isList: Boolean
        get() {
            return x.getValue(ISLIST_FIELD) as Boolean
        }
        set(value) {
            x.setValue(ISLIST_FIELD, value)
        }
    var dataFormat: String
        get() {
            return x.getValue(DATAFORMAT_FIELD) as String
        }
        set(value) {
            x.setValue(DATAFORMAT_FIELD, value)
        }

    fun build(position: Int): Measure {
        // An empty format is derived from the type (object gives object, decimal gives decimal,
        // any other type throws). The choice is written back into x, so build also changes the
        // builder.
        if (dataFormat == "") {
            dataFormat = when (dataType) {
                OlapDataTypes.`object` -> FileFormatChecker.MeasureFormat_Object
                OlapDataTypes.decimal -> FileFormatChecker.MeasureFormat_Decimal
                else -> throw Res.getNotSupportedException(Res.commonException_8, dataType)
            }
        }
        // aliases and allowNull go through their getters, so the Measure receives the split alias
        // list and the effective nullability rather than the raw stored values.
        return Measure(x.id, name, aliases, position, allowNull, dataType, isList, dataFormat)
    }

    override fun toString(): String {
        return "$name:dataType=$dataType"
    }
}
