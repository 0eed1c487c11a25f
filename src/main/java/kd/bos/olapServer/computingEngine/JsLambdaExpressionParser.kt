/*
 * Turns a JavaScript lambda into a computing unit: the left-hand side becomes the target override
 * data, and each right-hand name becomes a factor registered under that same name as its alias.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataSources.JsLambdaExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension

class JsLambdaExpressionParser(cube: Cube, mainDimension:Dimension?) :
        LambdaExpressionParser<JsLambdaExpression,JsExpressionComputingUnit>(cube, mainDimension) {


    override fun parse(item: JsLambdaExpression): JsExpressionComputingUnit {
        val computingHelper = ComputingHelper

        val computeMode = computingHelper.getComputeMode(item.expression)

        // Override data comes from the base class cache, so a name that is repeated or used on
        // both sides shares one instance.
        var target = getOrCreateOverrideData(item.expressLeft)

        var factorCollection =FactorCollection();

        for( k in item.expressRight){
            val factor = getOrCreateOverrideData(k)
            factorCollection.registerAlias(k,factor)
        }



        return   JsExpressionComputingUnit(
                item.expression,target,factorCollection,ComputingCommandExecutor.jsScriptEngine,computeMode)
    }
}
