/*
 * Carries a computing command: a main dimension and measure, dimension filters and an ordered list
 * of expression items. It is built either by Jackson through the annotated constructor or in code
 * through the secondary constructors and the chainable addFilter and addExpression calls.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 计算命令
 */
class ComputingCommandInfo @JsonCreator constructor(
    @JsonProperty("mainDimName")
    var mainDimName: String,
    @JsonProperty("mainMeaName")
    var mainMeaName: String,
    @JsonProperty("filter")
    var filter: MutableList<DimensionFilterItem>,
    @JsonProperty("expressionItems")
    var expressionItems: MutableList<IExpressionItem>
) : CommandInfo() {
    /**
     * Kept nullable so JSON may omit the property. The public property below reads a missing value
     * as false.
     */
    @JsonProperty("includeDynamicMemberWhenNullFilter")
    private var _includeDynamicMemberWhenNullFilter: Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var includeDynamicMemberWhenNullFilter: Boolean
        get() = _includeDynamicMemberWhenNullFilter ?: false
        set(value) {
            _includeDynamicMemberWhenNullFilter = value
        }

    /**
     * Starts with empty names and fresh mutable lists, so addFilter and addExpression can append
     * right away.
     */
    constructor() : this("", "", ArrayList<DimensionFilterItem>(), ArrayList<IExpressionItem>()) {

    }

    constructor(mainDimName: String, mainMeaName: String) : this(
        mainDimName,
        mainMeaName,
        ArrayList<DimensionFilterItem>(),
        ArrayList<IExpressionItem>()
    ) {

    }

    /**
     * Fails on an empty name, no values, or a name already present in filter; returns this for
     * chaining.
     */
    fun addFilter(filterName: String, vararg filterValue: String): ComputingCommandInfo {
        // Validation and insertion happen in DimensionFilterItem, so when that throws, this
        // command's filter list is left unchanged.
        DimensionFilterItem.addFilter(filter, filterName, filterValue)
        return this
    }

    /**
     * Nothing is checked here, so repeated expressions are appended in call order.
     */
    fun addExpression(expression: IExpressionItem): ComputingCommandInfo {
        expressionItems.add(expression)
        return this
    }
}
