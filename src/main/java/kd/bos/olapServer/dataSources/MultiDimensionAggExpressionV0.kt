package kd.bos.olapServer.dataSources

/**
 * V0 多维聚合因子
 */
class MultiDimensionAggExpressionV0 : MultiDimensionAggExpression() {
}
