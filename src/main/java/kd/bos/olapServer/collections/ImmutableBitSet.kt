/*
 * Provides a fixed-size bit set with three storage forms chosen by size: one long, two longs or a
 * long array. Bit i lives in word i/64 at position i%64. The companion factories pick the form and
 * build the initial words. The or and and operations always return new instances, and mixing two
 * different forms throws NotSupportedException.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.tools.Res

/**
 * 不可变的位集合，位数固定。按位数选择实现：不超过64位、不超过128位及更多位。
 */
abstract class ImmutableBitSet(val size: Int) {

    /**
     * 是否所有位均为0。
     */
    abstract fun isEmpty(): Boolean

    /**
     * 两个ImmutableBitSet的或操作
     */
    abstract infix fun or(other: ImmutableBitSet): ImmutableBitSet

    /**
     * 两个ImmutableBitSet的与操作（等价于两个数值的逻辑交集）。
     */
    abstract infix fun and(other: ImmutableBitSet): ImmutableBitSet

    abstract fun clone(): ImmutableBitSet

    override abstract fun toString(): String

    /**
     * Lists the indices of set bits in ascending order, so bits 0 and 3 give "{0,3}".
     */
    protected fun toString(value: LongArray): String {
        val result = StringBuilder("{")
        for (i in 0 until size)
            if (value[i / 64].getBit(i % 64)) {
                if (result.length > 1)
                    result.append(',')
                result.append(i)
            }
        result.append('}')
        return result.toString()
    }

    companion object {

        /**
         * 创建所有位均为0的实例。
         */
        fun create(size: Int): ImmutableBitSet {
            // The array form needs (size-1)/64+1 words, so size 129 uses 3 longs; a negative size
            // throws.
            return if (size < 0) throw NotSupportedException()
            else if (size <= 64) ImmutableBitSetOne(size, 0L)
            else if (size <= 128) ImmutableBitSetTwo(size, 0L, 0L)
            else ImmutableBitSetMore(size, LongArray(size.minus(1).div(64) + 1) { 0L })
        }

        /**
         * 提供创建功能，返回的ImmutableBitSet中指定位为true（1），其余位为false（0）。
         * @param trueArray 需置为1的位的index。
         */
        fun createWithTrue(size: Int, trueArray: IntArray): ImmutableBitSet {
            return createWithCore(size, trueArray, true)
        }

        /**
         * 提供创建功能，返回的ImmutableBitSet中指定位为false（0），其余位为true（1）。
         * @param falseArray 需置为0的位的index。
         */
        fun createWithFalse(size: Int, falseArray: IntArray): ImmutableBitSet {
            return createWithCore(size, falseArray, false)
        }

        /**
         * 返回所有元素均为true的列表。
         */
        fun createAlwaysTrue(size: Int): IImmutableListBoolean {
            // Returns a list built by MutableBitSet, not an ImmutableBitSet.
            return MutableBitSet.create(size, true)
        }

        /**
         * Every index is checked against size before its word is changed, and an out-of-range
         * index throws. A duplicate index just sets the same bit again.
         */
        private inline fun initValueCore(size: Int, indexArray: IntArray, value: LongArray, call: (cur: Long, pos: Int) -> Long) {
            indexArray.forEach {
                if (it !in 0 until size)
                    throw Res.getRuntimeException(Res.mutableBitSetException_1, it, size)
                value[it / 64] = call(value[it / 64], it % 64)

            }
        }

        private fun createWithCore(size: Int, indexArray: IntArray, boolFlg: Boolean): ImmutableBitSet {
            val call = if (boolFlg) Long::setTrue else Long::setFalse
            return if (size < 0) throw NotSupportedException()
            else if (size <= 64) {
                // In the all-true start, the shift pair keeps only the low size bits set; for size
                // 10 it shifts left 54 and back, which leaves 10 ones.
                val value = if (boolFlg) longArrayOf(0L) else longArrayOf(0L.inv().shl(64 - size).ushr(64 - size))
                initValueCore(size, indexArray, value, call)
                ImmutableBitSetOne(size, value[0])
            } else if (size <= 128) {
                // The shift count 64-size is negative here, and Long shifts use only its low 6
                // bits. For size 70 the count becomes 58, so the second word keeps 6 ones for bits
                // 64..69; for size 128 the count becomes 0 and the word stays all ones.
                val value = if (boolFlg) longArrayOf(0L, 0L) else longArrayOf(0L.inv(), 0L.inv().shl(64 - size).ushr(64 - size))
                initValueCore(size, indexArray, value, call)
                ImmutableBitSetTwo(size, value[0], value[1])
            } else {
                val value = LongArray(size.minus(1).div(64) + 1) { if (boolFlg) 0L else 0L.inv() }
                // Only the last word is trimmed: size 200 gives 4 words with 8 low ones in the
                // last. When size%64 is 0 the shift count becomes 64, which acts as 0 and keeps
                // the word full.
                if (!boolFlg) value[value.lastIndex] = 0L.inv().shl(64 - size % 64).ushr(64 - size % 64)
                initValueCore(size, indexArray, value, call)
                ImmutableBitSetMore(size, value)
            }
        }
    }
}
