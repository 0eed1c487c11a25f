/*
 * Describes an aggregation axis for JSON: its main dimension name, expression items and fixed
 * member names. Both lists are created lazily, so the backing fields stay null until a getter or
 * an add call runs.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class AggAxis{
    @JsonProperty("mainDimName")
    var mainDimensionName: String? = null

    /**
     * Creates and stores an empty list on first call, so callers can always add to the list it
     * returns.
     */
    @JsonIgnore
    fun getExpressionItems(): MutableList<AggExpression> = _expressionItems ?: ArrayList<AggExpression>().also {
        _expressionItems = it
    }
    /**
     * Returns this so calls can be chained.
     */
    fun addExpressionItem(expressionItem: AggExpression): AggAxis{
        this.getExpressionItems().add(expressionItem)
        return this
    }
    @JsonProperty("expressionItems")
    private var _expressionItems: MutableList<AggExpression>?= null

    @JsonIgnore
    fun getFixedMembers(): MutableList<String> = _fixedMembers ?: ArrayList<String>().also {
        _fixedMembers = it
    }
    fun addFixedMember(member: String): AggAxis{
        this.getFixedMembers().add(member)
        return this
    }
    @JsonProperty("fixedMembers")
    private var _fixedMembers: MutableList<String>?= null
}
