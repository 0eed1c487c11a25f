/*
 * Flattens a member's aggregation expression into a list of factors over stored members, expanding
 * nested units recursively. Subclasses supply getWrapAggUnit. getExpandedUnit caches each result
 * in the wrapper's expandedExpression and uses its expanding flag to detect cyclic dependencies,
 * so later calls for the same member reuse the first expansion.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggFactor
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.tools.Res

abstract class AbstractAggUnitDependencyContainer {
    abstract fun getWrapAggUnit(member: Member): IWrapAggUnit?
    fun getExpandedUnit(member: Member): MultiDimensionAggUnit {
        // A member with no wrapper fails here with a bare RuntimeException; the recursive call
        // below also reaches this for a non-stored factor that has no wrapper.
        val wrapAggUnit = getWrapAggUnit(member) ?: throw RuntimeException()
        val result: IWrapAggUnit = wrapAggUnit
        var wrappedAggUnit = result.expandedExpression
        if (wrappedAggUnit == null) {
            // a unit that is still being expanded means the dependencies form a cycle
            if (result.expanding) {
                throw Res.getRuntimeException(Res.AbstractAggUnitDependencyContainer_1, member.dimension.name, member.name)
            }
            val list: MutableList<AggFactor> = ArrayList<AggFactor>()
            result.expanding = true
            try {
                for (factor in result.original.factors) {
                    // Factors with a no-consolidation operator are left out of the expansion
                    // entirely.
                    if (!factor.operator.isNoConsolidation()) {
                        val factorToTarget = this.getWrapAggUnit(factor.factor)
                        // Only a stored member without its own unit stays as a leaf factor; every
                        // other factor is replaced by its expanded factors.
                        if (factor.factor.storageType == MemberStorageTypes.Stored && null == factorToTarget) {
                            list.add(factor)
                        } else {
                            val fu: MultiDimensionAggUnit = this.getExpandedUnit(factor.factor)
                            // Example: for A = B - C, where B expands to D + E and C is a stored
                            // leaf, the result is D + E - C; if A instead held -B, the branch
                            // below would yield -D - E.
                            if (factor.operator === AggOperators.PLUS) {
                                list.addAll(fu.factors)
                            } else {
                                // Any operator other than PLUS is treated as negation and each
                                // child's sign is flipped; a child with neither PLUS nor SUBTRACT
                                // cannot be flipped and throws.
                                for (childFactor in fu.factors) {
                                    val childOperator: AggOperators
                                    when (childFactor.operator) {
                                        AggOperators.PLUS -> childOperator = AggOperators.SUBTRACT
                                        AggOperators.SUBTRACT -> childOperator = AggOperators.PLUS
                                        else -> throw Res.getNotSupportedException(Res.MultiDimensionAggComputingUnitException_2, childFactor.operator.getCode())
                                    }
                                    list.add(AggFactor(childFactor.xId, childFactor.factor, childFactor.id, childOperator))
                                }
                            }
                        }
                    }
                }
                wrappedAggUnit = MultiDimensionAggUnit(result.original.target, list)
            } finally {
                // Cleared in finally so that a failed expansion does not leave the member looking
                // like part of a cycle on a later call.
                result.expanding = false
            }
            result.expandedExpression = wrappedAggUnit
        }
        return wrappedAggUnit!!
    }
}
