/*
 * Holds up to 64 bits in a single long, with bit i at position i.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.tools.Res

internal class MutableBitSetOne(size: Int, private var bits: Long) : MutableBitSet(size) {
    override val isEmpty: Boolean
        get() = bits == 0L

    override fun or(other: ImmutableBitSet) {
        // Only another one-long set is accepted, and sizes are not compared.
        if (other !is ImmutableBitSetOne) throw NotSupportedException()
        bits = bits or other.f1
    }

    override fun and(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetOne) throw NotSupportedException()
        bits = bits and other.f1
    }

    override fun copyFrom(source: MutableBitSet) {
        if (source !is MutableBitSetOne) throw NotSupportedException()
        bits = source.bits
    }

    override fun get(index: Int): Boolean {
        // get reports a bad index through the resource-based exception, while setTrue and setFalse
        // use require, which throws IllegalArgumentException.
        if (index !in 0 .. size - 1)
            throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
        return (bits and (1L shl index)) != 0L
    }

    override fun setTrue(index: Int) {
        require(index in 0 .. size - 1)
        bits = bits.setTrue(index)
    }

    override fun setFalse(index: Int) {
        require(index in 0 .. size - 1)
        bits = bits.setFalse(index)
    }

    override fun toString(): String {
        // Wraps the long in a one-element array for the shared formatter.
        return super.toString(longArrayOf(bits))
    }
}
