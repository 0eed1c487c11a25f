/*
 * Declares the mutable bit set operations and a factory that picks storage by size: one long up to
 * 64 bits, two longs up to 128, and a long array beyond that.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit

abstract class MutableBitSet(val size: Int) : IImmutableListBoolean {
    override val count: Int get() = size

    abstract val isEmpty: Boolean

    abstract fun or(other: ImmutableBitSet)

    abstract fun and(other: ImmutableBitSet)

    abstract fun copyFrom(source: MutableBitSet)

    abstract fun setTrue(index: Int)

    abstract fun setFalse(index: Int)

    abstract override fun toString(): String

    /**
     * Lists set indices in ascending order, so bits 0 and 5 give {0,5}; value must hold at least
     * (size-1)/64+1 longs.
     */
    protected fun toString(value: LongArray): String {
        val result = StringBuilder("{")
        for (i in 0 .. size - 1)
            if (value[i / 64].getBit(i % 64)) {
                if (result.length > 1) result.append(',')
                result.append(i)
            }
        result.append('}')
        return result.toString()
    }

    companion object {
        fun create(size: Int, init: Boolean = false): MutableBitSet {
            // With init true every word is all ones, including any bits past size in the last
            // word.
            val mask = if (init) -1L else 0L

            // A size of 0 is accepted and gives a one-long set.
            return if (size < 0)
                throw NotSupportedException()
            else if (size <= 64)
                MutableBitSetOne(size, mask)
            else if (size <= 128)
                MutableBitSetTwo(size, mask, mask)
            else {
                // Size 200 needs 199/64+1 = 4 longs.
                MutableBitSetMore(size, LongArray((size - 1) / 64 + 1, { mask }))
            }
        }
    }
}
