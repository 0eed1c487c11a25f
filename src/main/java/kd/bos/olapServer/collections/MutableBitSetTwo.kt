/*
 * Holds 65 to 128 bits in two longs: indices 0 to 63 in low and the rest in high, shifted down by
 * 64.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.tools.Res

internal class MutableBitSetTwo(size: Int, private var low: Long, private var high: Long) : MutableBitSet(size) {
    override val isEmpty: Boolean
        get() = low == 0L && high == 0L

    override fun or(other: ImmutableBitSet) {
        // Only a two-long set is accepted; sizes are not compared, and the halves are combined
        // pairwise.
        if (other !is ImmutableBitSetTwo) throw NotSupportedException()
        low = low or other.f1
        high = high or other.f2
    }

    override fun and(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetTwo) throw NotSupportedException()
        low = low and other.f1
        high = high and other.f2
    }

    override fun copyFrom(source: MutableBitSet) {
        if (source !is MutableBitSetTwo) throw NotSupportedException()
        low = source.low
        high = source.high
    }

    /**
     * Index 100 tests bit 36 of high; an index below 64 is checked only against 0, because create
     * builds this class only for sizes above 64.
     */
    override fun get(index: Int): Boolean {
        return if (index < 0)
            throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
        else if (index < 64)
            (low and (1L shl index)) != 0L
        else if (index < size)
            (high and (1L shl (index - 64))) != 0L
        else
            throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
    }

    override fun setTrue(index: Int) {
        // require throws IllegalArgumentException for an index outside 0 until size, unlike get,
        // and the same split between low and high applies.
        require(index in 0 .. size - 1)
        if (index < 64)
            low = low.setTrue(index)
        else
            high = high.setTrue(index - 64)
    }

    override fun setFalse(index: Int) {
        require(index in 0 .. size - 1)
        if (index < 64)
            low = low.setFalse(index)
        else
            high = high.setFalse(index - 64)
    }

    override fun toString(): String {
        return super.toString(longArrayOf(low, high))
    }
}
