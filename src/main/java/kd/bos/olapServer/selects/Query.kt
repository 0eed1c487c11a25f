/*
 * Holds a query definition: dimensions and measures keyed by name, an optional filter, and flags
 * for the row index, the top-N value and dynamic-member calculation. Callers fill it in before a
 * session uses it.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.objectModel.KeyedCollection
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.query.models.Filter

/**
 * 用于数据查询的定义
 *
 * 定义需要查询的维度、度量和条件表达式，并组成一个查询
 */
class Query {

    /**
     * Dimensions are keyed by their name, so both lookups and uniqueness work on names.
     */
    val dimensions: KeyedCollection<String, Dimension> = object : KeyedCollection<String, Dimension>() {
        override fun getKey(value: Dimension): String {
            return value.name
        }
    }

    val measures: KeyedCollection<String, Measure> = object : KeyedCollection<String, Measure>() {
        override fun getKey(value: Measure): String {
            return value.name
        }
    }

    /**
     * PartitionQuerySession replaces this value with its optimized form during construction.
     */
    var filter: Filter? = null

    /**
     * 是否需要附加行号
     **/
    var includeRowIndexField: Boolean = false

    /**
     * 默认为0 不启用，大于0时是topN的值
     **/
    var top: Long = 0

    /**
     * 是否不计算动态成员运算的结果
     **/
    var excludeDynamicCalcResult: Boolean = false
    /**
     * 是否在存在空过滤的时候也把动态成员计算出来
     *
     * true、存在空过滤也同样计算表达式
     * false，当自然行存在空过滤时，不计算表达式
     */
    var includeDynamicMemberWhenNullFilter: Boolean = false
}
