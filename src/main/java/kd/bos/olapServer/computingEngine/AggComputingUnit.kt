/*
 * Computes one cell of a member-level aggregation expression: the left-side member of the main
 * dimension is the target, and each right-side item becomes a factor cell at the same coordinates
 * but with its own member. The factor cells are registered in a FactorCollection that callers
 * read, and execute folds their values from the scope in order.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

internal class AggComputingUnit(
    dimensions: DimensionCollection,
    private val expressItem: AggExpression,
    mainDim: Dimension,
    override val computeMode: ComputeMode) : IComputingUnit {
    override val target: OverrideData
    private val factorsMembers: Array<AggFactor>
    private val _factors: Array<Factor>
    private val _factorCol: FactorCollection

    init {
        val dimPos = mainDim.position
        val members = mainDim.members
        val member = members[expressItem.expressLeft]
        target = OverrideSingleData(dimensions, dimPos, member.position)
        val r = expressItem.expressRight
        require(r.isNotEmpty())
        factorsMembers = Array(r.size) { AggFactor.createFrom(r[it], members) }
        val fs = FactorCollection()
        // _factors[i] and factorsMembers[i] describe the same item, so execute pairs each value
        // with its operator by index.
        _factors = Array(factorsMembers.size) {
            val data = OverrideSingleData(dimensions, mainDim.position, factorsMembers[it].factor.position)
            fs.register(data)
        }
        _factorCol = fs
    }

    override val factors: IFactorCollection get() = _factorCol

    override fun execute(scope: IComputingScope) = if (_factors.isEmpty()) undefined //非空排除,不应该会出现此情况
    else {
        val first = factorsMembers[0]
        val result = getResultValue(scope, _factors[0])
        // The first operator applies alone: SUBTRACT negates the first value, any other operator
        // passes it through OperateUtils.plus.
        var allResult = if (first.operator == AggOperators.SUBTRACT)
            OperateUtils.negate(result)
        else OperateUtils.plus(result)
        // Values combine strictly left to right with no precedence: factors +B, -C, *D evaluate as
        // (B - C) * D.
        for (i in 1 until factorsMembers.size) {
            val member = factorsMembers[i]
            allResult = operate(allResult, getResultValue(scope, _factors[i]), member.operator)
        }
        allResult
    }

    private fun getResultValue(scope: IComputingScope, factor: Factor): Any? {
        val value = scope.getValue(factor)
        // An undefined scope value becomes null before it reaches OperateUtils.
        return if (value === undefined) null else value
    }

    /**
     * Each of the four arithmetic operators maps to its OperateUtils call; any other operator
     * throws a not-supported exception.
     */
    private fun operate(a: Any?, b: Any?, operator: AggOperators): Any? = when (operator) {
        AggOperators.PLUS -> OperateUtils.add(a, b)
        AggOperators.SUBTRACT -> OperateUtils.sub(a, b)
        AggOperators.MULTIPLY -> OperateUtils.mul(a, b)
        AggOperators.DIVIDE -> OperateUtils.div(a, b)
        else -> throw Res.getNotSupportedException(Res.AggComputingUnitException_1,
            operator)
    }

    override fun toString() = expressItem.toString()
}
