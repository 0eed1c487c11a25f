/*
 * Stores 65 to 128 bits in two longs: f1 holds bits 0..63 and f2 holds the rest. or and and
 * combine each field with the matching field of the other set and return a new instance; any other
 * form throws NotSupportedException.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException

/**
 * 位数在65到128之间的实现
 */
internal class ImmutableBitSetTwo(size: Int, val f1: Long, val f2: Long) : ImmutableBitSet(size) {

    override fun isEmpty(): Boolean {
        // The set is empty only when both words are zero.
        return this.f1 == 0L && this.f2 == 0L
    }

    override fun or(other: ImmutableBitSet): ImmutableBitSet {
        return if (other is ImmutableBitSetTwo) ImmutableBitSetTwo(this.size, this.f1 or other.f1, this.f2 or other.f2) else throw NotSupportedException()
    }

    override fun and(other: ImmutableBitSet): ImmutableBitSet {
        return if (other is ImmutableBitSetTwo) ImmutableBitSetTwo(this.size, this.f1 and other.f1, this.f2 and other.f2) else throw NotSupportedException()
    }

    override fun clone(): ImmutableBitSet {
        return ImmutableBitSetTwo(this.size, this.f1, this.f2)
    }

    override fun toString(): String {
        return super.toString(longArrayOf(this.f1, this.f2))
    }
}
