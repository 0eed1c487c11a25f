/*
 * Packs an array of dimension member positions into one BigInteger and unpacks it again, treating
 * the key as a mixed-radix number. The constructor sends every single-member dimension into a
 * fixed template. Every wider dimension gets a MemberMap, whose place value (carry) is the product
 * of the value ranges of the mappings before it. toX sums each mapping's value times its carry.
 * toY walks the mappings from last to first, using division and remainder to take out each value,
 * and writes the members into a copy of the template.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.math.BigInteger
import kd.bos.olapServer.collections.IConverter
import kd.bos.olapServer.common.NotSupportedException

internal class BigIntegerConverter<T : Collection<Int>>(dimensionInfo: Array<T>) : IConverter<BigInteger, IntArray> {
    private val _fixedMembers: IntArray
    private val _mappings: Array<MemberMap>

    init {
        val list = ArrayList<MemberMap>()
        val fixedMemers = IntArray(dimensionInfo.size)
        for (i in dimensionInfo.indices) {
            val dim = dimensionInfo[i]
            when {
                // A dimension with no members cannot be encoded and makes construction throw. A
                // dimension with one member always has the same value, so it takes no place in the
                // number.
                dim.isEmpty() -> throw NotSupportedException()
                dim.size == 1 -> fixedMemers[i] = dim.first()
                else -> list.add(MemberMap(i, dim))
            }
        }
        _fixedMembers = fixedMemers
        _mappings = list.toTypedArray()
        // Example: two mappings with ranges 3 and 5 get carries 1 and 3, so keys run from 0 to 14
        // and maxValue is 15.
        var carry = BigInteger.ONE
        for (mapping in _mappings) {
            mapping.carry = carry
            carry *= mapping.maxValue.toBigInteger()
        }
    }

    /**
     * Recomputed on each read as the product of all mapping ranges. It is one when every dimension
     * is fixed.
     */
    val maxValue: BigInteger
        get() {
            var carry = BigInteger.ONE
            for (mapping in _mappings) {
                carry *= mapping.maxValue.toBigInteger()
            }
            return carry
        }

    private fun createDimensionKeys(): IntArray {
        return _fixedMembers.copyOf()
    }

    override fun toX(y: IntArray): BigInteger {
        var result = BigInteger.ZERO
        val m = _mappings
        if (m.isNotEmpty()) {
            var mapping = m[0]
            // The first mapping's carry is always one, so its value is used as is.
            result = mapping.memberToValue(y[mapping.dimensionPosition]).toBigInteger()

            for (i in 1 until m.size) {
                mapping = m[i]
                val value = mapping.memberToValue(y[mapping.dimensionPosition])
                result += mapping.carry * value.toBigInteger()
            }
        }
        return result
    }

    override fun toY(x: BigInteger): IntArray {
        var pre: BigInteger? = null
        var carry: BigInteger? = null
        // The copy already holds the fixed members, and later calls do not share one array.
        val data = createDimensionKeys()
        val m = _mappings

        if (m.isNotEmpty()) {
            var mapping = m[m.size - 1]
            pre = mapping.carry
            // Example with ranges 3 and 5 and x = 13: the last value is 13 / 3 = 4, and the first
            // is 13 % 3 / 1 = 1.
            var value = x / pre
            data[mapping.dimensionPosition] = mapping.valueToMember(value.toInt())
            for (i in m.size - 2 downTo 0) {
                mapping = m[i]
                carry = mapping.carry
                // The remainder by the next higher carry drops the digits above this mapping, and
                // dividing by this carry drops the digits below it.
                value = x % pre!! / carry
                data[mapping.dimensionPosition] = mapping.valueToMember(value.toInt())
                pre = carry
            }
        }
        return data
    }

    private class MemberMap(val dimensionPosition: Int, members: Collection<Int>) {
        var carry: BigInteger
        val mapping: IntArray
        val maxValue: Int

        init {
            carry = BigInteger.ONE
            val max = members.maxOrNull() ?: 0
            // Few members spread over a wide range: map each member to its index in a sorted table
            if (members.size <= 64 && max >= 1024 || members.size <= 32 && max >= 128 || members.size <= 4 && max >= 32) {
                val m = IntArray(members.size)
                members.forEachIndexed { index, i -> m[index] = i }
                m.sort()
                mapping = m
                // Values become indexes into the sorted table, so the range is just the member
                // count.
                maxValue = members.size
            } else {
                mapping = IntArray(0)
                // Otherwise the member position is its own value, so the range must cover the
                // largest member. For example, members {0, 2, 5} give a range of 6.
                maxValue = max + 1
            }
        }

        /**
         * Turns a member into its digit. It scans the table linearly under 16 entries and
         * binary-searches the sorted table otherwise. A member that is not in the table throws
         * IllegalArgumentException.
         */
        fun memberToValue(memberPosition: Int): Int {
            val m=mapping
            return if (m.isEmpty()) memberPosition else {
                if (m.size < 16) {
                    m.indices.filter { m[it] == memberPosition }.takeIf { it.isNotEmpty() }?.first() ?: throw kotlin.IllegalArgumentException("Failed requirement.")
                } else {
                    val index=m.binarySearch(memberPosition)
                    if(index<0)
                        throw kotlin.IllegalArgumentException("Failed requirement.")
                    index
                }
            }
        }

        fun valueToMember(value: Int): Int {
            // The inverse of memberToValue: a table lookup when a table exists, otherwise the
            // value itself.
            return if (mapping.isEmpty()) value else mapping[value]
        }

        override fun toString(): String {
            return "{pos:$dimensionPosition, max:$maxValue, mapping:$mapping"
        }



    }
}
