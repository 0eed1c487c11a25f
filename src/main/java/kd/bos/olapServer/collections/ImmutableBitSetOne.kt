/*
 * Stores up to 64 bits in the single long f1. Each operation builds a new instance from a bitwise
 * result on f1, and or and and throw NotSupportedException unless the other set is also
 * single-word.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException

/**
 * 位数不超过64的实现
 */
internal class ImmutableBitSetOne(size: Int, val f1: Long) : ImmutableBitSet(size) {

    override fun isEmpty(): Boolean {
        return this.f1 == 0L
    }

    override fun or(other: ImmutableBitSet): ImmutableBitSet {
        return if (other is ImmutableBitSetOne) ImmutableBitSetOne(this.size, this.f1 or other.f1) else throw NotSupportedException()
    }

    override fun and(other: ImmutableBitSet): ImmutableBitSet {
        return if (other is ImmutableBitSetOne) ImmutableBitSetOne(this.size, this.f1 and other.f1) else throw NotSupportedException()
    }

    override fun clone(): ImmutableBitSet {
        return ImmutableBitSetOne(this.size, this.f1)
    }

    override fun toString(): String {
        // Wraps f1 in an array so the shared formatter in the base class can read it.
        return super.toString(longArrayOf(this.f1))
    }
}
