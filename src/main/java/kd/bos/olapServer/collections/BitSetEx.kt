package kd.bos.olapServer.collections

import java.util.BitSet

/**
 * java.util.BitSet with a cardinality property, a subset test and a typed clone.
 */
class BitSetEx : BitSet() {
    /**
     * Number of bits set to true.
     */
    val cardinality: Int
        get() = cardinality()

    /**
     * True when every bit set in other is also set here.
     */
    fun containsAll(other: BitSetEx): Boolean {
        val rest = other.clone()
        // Clears the bits also set here; any bit left over is set only in other.
        rest.andNot(this)
        return rest.isEmpty
    }

    override fun clone(): BitSetEx = super.clone() as BitSetEx
}
