/*
 * Models a multidimensional aggregation factor as a list of axes serialized under axes; axes
 * exposes that same list, so addAxis appends to it directly and returns this for chaining.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 多维聚合因子
 */
open class MultiDimensionAggExpression : IExpressionItem {

    /**
     * 轴集合
     */
    @JsonProperty("axes")
    private var _axes: MutableList<AggAxis> = java.util.ArrayList()

    /**
     * 返回轴集合
     */
    @get:JsonIgnore
    val axes: MutableList<AggAxis>
        get() = _axes

    fun addAxis(axis: AggAxis): MultiDimensionAggExpression {
        axes.add(axis)
        return this
    }
}
