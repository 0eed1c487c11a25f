/*
 * Metadata item for an aggregation factor with an optional id and an operator, bound to JSON by
 * Jackson.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators

class AggFactorMetadataItem @JsonCreator  constructor(
        @JsonProperty("id"  )
     var id: String?,

        @JsonProperty("name"  )
        name: String)
    : MetadataItem(name) {
    constructor(id: String?, name: String, aggOperator: AggOperators)
            : this(id, name) {
        setAggOperator(aggOperator)
    }

    constructor(name: String, aggOperator: AggOperators)
            : this(null, name) {
        setAggOperator(aggOperator)
    }

    /**
     * A missing operator means PLUS.
     */
    @JsonIgnore
    fun getAggOperator(): AggOperators = _aggOperator ?: AggOperators.PLUS

    @JsonIgnore
    fun setAggOperator(value: AggOperators) {
        // PLUS is stored as null, so the default operator is kept out of the serialized
        // aggOperator field.
        this._aggOperator = if (value == AggOperators.PLUS) null else value
    }

    @JsonProperty("aggOperator")
    private var _aggOperator: AggOperators? = null

    /**
     * Renders as [name:id] followed by the operator.
     */
    override fun toString(): String = "[$name:$id]${getAggOperator()}"
}
