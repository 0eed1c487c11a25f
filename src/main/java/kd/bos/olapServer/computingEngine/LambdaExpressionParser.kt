/*
 * Base for lambda parsers that turn an expression into a computing unit, caching override data per
 * dimension-and-member string so that each distinct string is resolved against the cube only once
 * per parser.
 */
package kd.bos.olapServer.computingEngine

import java.util.HashMap

import kd.bos.olapServer.dataSources.LambdaExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.tools.Res

abstract class LambdaExpressionParser<TLambdaExpression : LambdaExpression, TComputingUnit : IComputingUnit>(
            protected  val cube: Cube, protected val mainDimension:Dimension?) {
    private val dataMapCache=HashMap<String,OverrideData>()



    abstract fun parse(item: TLambdaExpression): TComputingUnit



    protected fun getOrCreateOverrideData(dimAndMembers:String) : OverrideData{
        var data= dataMapCache[dimAndMembers]
        if(data==null){
            data=OverrideData.createOverrideData(this.cube,dimAndMembers,mainDimension)
            dataMapCache[dimAndMembers]=data
        }
        return data
    }


    protected fun checkScopeAndExpress( target: OverrideData,  factors: IFactorCollection, item:LambdaExpression){

        var dims = this.cube.dimensions

        val count = target.count
        // Each index is a cube dimension: where the target names a member (a value above -1),
        // every factor must also name one, otherwise the error reports that dimension's name.
        for (i in 0 until count) {
            if (target.get(i) > -1) {
                for (factor in factors) {
                    if (factor.data.get(i) < 0)
                        throw  Res.getRuntimeException(Res.CheckScopeAndExpress_2,item,dims.get(i).name)
                }
            }
        }

    }

}
