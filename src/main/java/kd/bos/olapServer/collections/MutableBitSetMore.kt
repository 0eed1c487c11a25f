/*
 * Stores the bits of sets larger than 128 in a long array, with bit i in word i/64 at position
 * i%64. The bulk operations work word by word and accept only the array-backed counterpart of the
 * same size, throwing NotSupportedException for anything else.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.tools.Res

internal class MutableBitSetMore(size: Int, private var value: LongArray) : MutableBitSet(size) {
    /**
     * Empty only when no word is nonzero.
     */
    override val isEmpty: Boolean
        get() = value.firstOrNull{ it != 0L } == null

    override fun or(other: ImmutableBitSet) {
        // Requiring the same size guarantees both arrays have the same number of words.
        if (other !is ImmutableBitSetMore || size != other.size) throw NotSupportedException()
        for (i in 0 .. value.size - 1)
            value[i] = value[i] or other.value[i]
    }

    override fun and(other: ImmutableBitSet) {
        if (other !is ImmutableBitSetMore || size != other.size) throw NotSupportedException()
        for (i in 0 .. value.size - 1)
            value[i] = value[i] and other.value[i]
    }

    override fun copyFrom(source: MutableBitSet) {
        if (source !is MutableBitSetMore || size != source.size) throw NotSupportedException()
        // Copies word by word into the existing array instead of sharing the source's array.
        for (i in 0 .. value.size - 1)
            value[i] = source.value[i]
    }

    override fun get(index: Int): Boolean {
        // An out-of-range index throws the resource-based runtime exception carrying the index and
        // the size.
        if (index !in 0 .. size - 1)
            throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
        // Index 130 reads word 2, bit 2.
        return (value[index / 64] and (1L shl (index % 64))) != 0L
    }

    override fun setTrue(index: Int) {
        if (index !in 0 .. size - 1)
            throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
        value[index / 64] = value[index / 64].setTrue(index % 64)
    }

    override fun setFalse(index: Int) {
        if (index !in 0 .. size - 1)
            throw Res.getRuntimeException(Res.mutableBitSetException_1, index, size)
        value[index / 64] = value[index / 64].setFalse(index % 64)
    }

    override fun toString(): String {
        return super.toString(value)
    }
}
