/*
 * Common type for the expression items held by ComputingCommandInfo. Jackson picks the
 * implementation from the "type" property, for example "felExpress" for FelLambdaExpression or
 * "multiAgg.v1" for MultiDimensionAggExpression.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = FelLambdaExpression::class, name = "felExpress"),
    JsonSubTypes.Type(value = JsLambdaExpression::class, name = "express"),
    JsonSubTypes.Type(value = AggExpression::class, name = "aggOprt"),
    JsonSubTypes.Type(value = MultiDimensionAggExpression::class, name = "multiAgg.v1"),
    JsonSubTypes.Type(value = MultiDimensionAggExpressionV0::class, name = "multiAgg")
)
interface IExpressionItem
