package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.dataSources.AggFactorMetadataItem
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

/**
 * One factor of an aggregation lambda: the member name, an optional id and the operator applied to
 * it.
 */
class AggFactorMetadataItemBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {
    companion object {
        /**
         * Field ids 501 to 503 identify the stored factor fields and must not be reused or
         * renumbered.
         */
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 501)
        val ID_FIELD = XSystemFieldContainer.registerStringField("id", 502)
        // An unset operator reads as PLUS, as in AggFactorMetadataItem.
        val AGGOPERATOR_FIELD = XSystemFieldContainer.registerNotNullStringField("aggOperator", 503, AggOperators.PLUS.name)

        fun from(item: AggFactorMetadataItem): AggFactorMetadataItemBuilder {
            // Unlike the AggFactor constructor, this copy is not made under an xId, so the builder
            // starts as a new object.
            return AggFactorMetadataItemBuilder().apply {
                id = item.id
                name = item.name
                aggOperator = item.getAggOperator()
            }
        }
    }

    /**
     * Jackson creates the builder through this constructor and then sets the fields.
     */
    @JsonCreator
    constructor() : this(XObject())

    /**
     * Copies a built factor under its xId, so the builder keeps the identity of the stored factor.
     */
    @JsonIgnore
    constructor(source: AggFactor) : this() {
        XObject.loading(x, source.xId) {
            // The name comes from the factor's member, while the id is the factor's own.
            name = source.factor.name
            id = source.id
            aggOperator = source.operator
        }
    }

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) = x.setValue(NAME_FIELD, value)

    /**
     * An unset id reads as null.
     */
    var id: String?
        get() = x.getValueWithNull(ID_FIELD) as String?
        set(value) = x.setValue(ID_FIELD, value)

    // Stored by the constant's name, since toString gives the operator character.
    var aggOperator: AggOperators
        get() = AggOperators.valueOf(x.getValue(AGGOPERATOR_FIELD) as String)
        set(value) = x.setValue(AGGOPERATOR_FIELD, value.name)

    /**
     * aggOperator is parsed with valueOf, so a stored name that is no AggOperators constant throws
     * IllegalArgumentException here.
     */
    fun build(): AggFactorMetadataItem = AggFactorMetadataItem(id, name, aggOperator)

    /**
     * An unset id prints as null, e.g. [Sales:null] followed by the operator character.
     */
    override fun toString(): String = "[$name:$id]$aggOperator"
}
