/*
 * Wraps an aggregation unit, with its expansion and an in-progress flag.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit

interface IWrapAggUnit {
    val original: MultiDimensionAggUnit
    var expandedExpression: MultiDimensionAggUnit?
    var expanding: Boolean
}
