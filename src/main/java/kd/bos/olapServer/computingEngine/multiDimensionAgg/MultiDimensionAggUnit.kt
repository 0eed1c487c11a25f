/*
 * Represents one aggregation rule, a target member computed from a list of plus or minus factors.
 * MultiDimensionAggUnit.create turns an expression of member names on a dimension into such a
 * unit. With dynamic calculation on, it skips dynamic targets and expands dynamic factors into
 * their own factors. A second create builds a unit from a lambda builder's factors. Factors added
 * later through add are limited to PLUS and SUBTRACT.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.metadata.AbstractMetadata
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.tools.Res

class MultiDimensionAggUnit(xId: Int, val target: Member, _factors: MutableList<AggFactor> = ArrayList()) : AbstractMetadata(xId) {
    private val _factors: MutableList<AggFactor>

    /**
     * The secondary constructors give the unit an xId of -1.
     */
    constructor(target: Member) : this(-1, target, ArrayList())

    constructor(target: Member, factors: MutableList<AggFactor>) : this(-1, target, factors)

    init {
        // The list passed in is kept as is, not copied, and factors exposes that same list.
        this._factors = _factors
    }

    val factors: List<AggFactor>
        get() = this._factors

    /**
     * Only plus and subtract are accepted here; the create functions fill the list directly, so
     * their factors bypass this test.
     */
    fun add(elem: AggFactor) {
        if (elem.operator === AggOperators.PLUS || elem.operator === AggOperators.SUBTRACT) {
            this._factors.add(elem)
        } else {
            throw Res.getRuntimeException(Res.multiDimensionAggUnitException_1)
        }
    }

    fun check() {
        if (_factors.isEmpty()) {
            throw Res.getRuntimeException(Res.multiDimensionAggUnitException_2)
        }
    }

    override fun toString(): String {
        return  target.name + " = " + (factors.joinToString(" "));
    }

    companion object {
        fun create(axisDimension: Dimension, source: AggExpression): MultiDimensionAggUnit? {
            val members = axisDimension.members
            val leftMember = members.get(source.expressLeft)
            // A null result tells callers to skip this expression.
            if (dynamicCalcEnabled && leftMember.storageType.isDynamicCalc) {
                return null
            }

            val aggFactors = ArrayList<AggFactor>()
            for (aggPair in source.expressRight) {
                val factorMember = members.get(aggPair.name)
                // A dynamically calculated factor is replaced by the factors of its expanded
                // expression rather than added itself; a subtracted one flips their operators.
                if (dynamicCalcEnabled && factorMember.storageType === MemberStorageTypes.DynamicCalc) {
                    val factorExpandedExp = factorMember.expandedExpression
                    // Subtracting a dynamic member negates its expansion: for D = X - Y, the
                    // expression A = B - D adds -X and +Y. Any operator other than PLUS becomes
                    // PLUS.
                    if (aggPair.aggOprt == "-") {
                        for (childFactor in factorExpandedExp.factors) {
                            val childOperator = if (childFactor.operator === AggOperators.PLUS) AggOperators.SUBTRACT else AggOperators.PLUS
                            aggFactors.add(AggFactor(childFactor.xId, childFactor.factor, childFactor.id, childOperator))
                        }
                    } else {
                        aggFactors.addAll(factorExpandedExp.factors)
                    }
                } else {
                    // A null from createBasicAggFactor drops that term.
                    val factor = AggFactor.createBasicAggFactor(aggPair, members)
                    if (factor != null) {
                        aggFactors.add(factor)
                    }
                }
            }

            // No check runs here, so if every term is dropped the result is a unit with no
            // factors.
            return MultiDimensionAggUnit(leftMember, aggFactors)
        }

        fun create(left: String, aggLambda: AggLambdaBuilder, members: MemberCollection): MultiDimensionAggUnit {
            val factors = aggLambda.factors
            val aggFactors: MutableList<AggFactor> = java.util.ArrayList()
            for (factor in factors) {
                // Each factor keeps the id from its builder entry; members are looked up by name,
                // with no dynamic expansion or null filtering.
                val aggFactor = AggFactor(factor.x.id, members.get(factor.name),
                        factor.id, factor.aggOperator)
                aggFactors.add(aggFactor)
            }
            return MultiDimensionAggUnit(aggLambda.x.id, members.get(left), aggFactors)
        }

    }
}
