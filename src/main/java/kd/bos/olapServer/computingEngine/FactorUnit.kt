/*
 * Ties a factor to the computing unit that uses it, together with that unit's sequence number.
 */
package kd.bos.olapServer.computingEngine

class FactorUnit(val factor: Factor, val unit: IComputingUnit, val unitSequence: Int) {

    /**
     * Equality and hashing use only the factor id and the unit sequence, so the unit object itself
     * is ignored when comparing.
     */
    fun equals(other: FactorUnit): Boolean {
        return factor.id == other.factor.id && unitSequence == other.unitSequence
    }

    override fun equals(other: Any?): Boolean {
        return other is FactorUnit && equals(other)
    }

    override fun hashCode(): Int {
        return ((1 * 31) + factor.id) * 31 + unitSequence
    }

    override fun toString(): String {
        return "[$unitSequence]$unit:${factor.id}${factor.data}"
    }
}
