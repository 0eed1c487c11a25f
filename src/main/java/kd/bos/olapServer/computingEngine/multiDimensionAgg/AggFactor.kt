/*
 * Describes one aggregation factor: a member of a dimension paired with the operator that applies
 * its values to the aggregate. Factors are built from an AggPair in two ways. The basic path
 * accepts only '+', '-' and '~', and returns null for '~' so that the caller can drop that factor.
 * The general path also accepts '*' and '/'. Two factors are equal when they have the same member
 * name and operator, so they can act as keys in sets and maps.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.dataSources.AggPair
import kd.bos.olapServer.metadata.AbstractMetadata
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.tools.Res

class AggFactor(xId: Int, val factor: Member, val id: String?, val operator: AggOperators) : AbstractMetadata(xId) {

    /**
     * Factors built this way have xId -1 and a null id.
     */
    constructor(factor: Member, operator: AggOperators) : this(-1, factor, null, operator) {

    }

    override fun toString(): String {
        return "$operator ${factor.name}"
    }

    companion object {

        /**
         * Returns null only for '~'; any other operator besides '+' and '-' throws.
         */
        fun createBasicAggFactor(source: AggPair, members: MemberCollection): AggFactor? {
            val operator = getBasicOperator(source.aggOprt) ?: return null

            // The member is looked up by the pair's name in the given collection.
            return AggFactor(members.get(source.name), operator)
        }

        fun createFrom(source: AggPair, members: MemberCollection): AggFactor {
            return AggFactor(members.get(source.name), getOperator(source.aggOprt))
        }

        /**
         * Only one-character strings are read; "++" or an empty string throws before any character
         * is checked.
         */
        private fun getOperator(str: String): AggOperators {
            if (str.length != 1) {
                throw Res.getNotSupportedException(Res.AggComputingUnitException_1, str)
            }

            val chr = str[0]
            when (chr) {
                '-' -> return AggOperators.SUBTRACT
                '+' -> return AggOperators.PLUS
                '*' -> return AggOperators.MULTIPLY
                '/' -> return AggOperators.DIVIDE
                else -> throw Res.getNotSupportedException(Res.AggComputingUnitException_1, str)
            }
        }

        /**
         * Same length check as getOperator, but characters it does not know raise a different
         * message from Res.
         */
        private fun getBasicOperator(str: String): AggOperators? {
            if (str.length != 1) {
                throw Res.getNotSupportedException(Res.AggComputingUnitException_1, str)
            }

            val chr = str[0]
            when (chr) {
                '-' -> return AggOperators.SUBTRACT
                '+' -> return AggOperators.PLUS
                '~' -> return null
                else -> throw Res.getNotSupportedException(Res.MultiDimensionAggComputingUnitException_2, str)
            }
        }
    }

    /**
     * xId and id are not compared, so factors that differ only in those values count as equal.
     */
    override fun equals(that: Any?): Boolean {
        return if (that is AggFactor) this.factor.name == that.factor.name && this.operator == that.operator else false
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so equal factors get equal hashes.
        return this.factor.name.hashCode() * 31 + this.operator.hashCode()
    }
}
