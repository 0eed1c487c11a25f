/*
 * Stores more than 128 bits as a LongArray. isEmpty scans every word, and or and and combine the
 * two arrays word by word into a new array, so neither operand changes. Both operations accept
 * only another array-form set and throw NotSupportedException otherwise.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException

/**
 * 位数超过128的实现
 */
internal class ImmutableBitSetMore(size: Int, val value: LongArray) : ImmutableBitSet(size) {

    override fun isEmpty(): Boolean {
        for (l in this.value)
            if (l != 0L) return false
        return true
    }

    override fun or(other: ImmutableBitSet): ImmutableBitSet {
        return if (other is ImmutableBitSetMore) {
            val newValue = LongArray(this.value.size)
            for (i in this.value.indices)
                // Reads other.value at each index of this array, so the other set must have at
                // least as many words.
                newValue[i] = this.value[i] or other.value[i]
            ImmutableBitSetMore(this.size, newValue)
        } else throw NotSupportedException()
    }

    override fun and(other: ImmutableBitSet): ImmutableBitSet {
        return if (other is ImmutableBitSetMore) {
            val newValue = LongArray(this.value.size)
            for (i in this.value.indices)
                newValue[i] = this.value[i] and other.value[i]
            ImmutableBitSetMore(this.size, newValue)
        } else throw NotSupportedException()
    }

    override fun clone(): ImmutableBitSet {
        // Copies the array so that the clone and the original do not share words.
        return ImmutableBitSetMore(size, this.value.clone())
    }

    override fun toString(): String {
        return super.toString(this.value)
    }
}
