package kd.bos.olapServer.memoryMappedFiles

import java.math.BigInteger
import kd.bos.olapServer.collections.ILongConverter
import kd.bos.olapServer.common.NotSupportedException

/**
 * Packs one member per dimension into a single mixed-radix Long; each dimension's list holds its
 * allowed member positions. The Long twin of BigIntegerConverter: use it only while maxValue is
 * below Long.MAX_VALUE.
 */
internal class LongConverter(dimensionInfo: Array<MutableList<Int>>) : ILongConverter<IntArray> {
    private val _fixedMembers: IntArray
    private val _mappings: Array<MemberMap>

    init {
        val list = ArrayList<MemberMap>()
        val fixedMembers = IntArray(dimensionInfo.size)
        for (i in dimensionInfo.indices) {
            val dim = dimensionInfo[i]
            when {
                // A dimension without members cannot be packed.
                dim.isEmpty() -> throw NotSupportedException()
                // Single-member dimensions are kept out of the packed number; toY restores them.
                dim.size == 1 -> fixedMembers[i] = dim.first()
                else -> list.add(MemberMap(i, dim))
            }
        }
        _fixedMembers = fixedMembers
        _mappings = list.toTypedArray()
        // Each mapping's carry is the product of the earlier radixes.
        var carry = 1L
        for (mapping in _mappings) {
            mapping.carry = carry
            // e.g. radixes 3, 5, 4 give carries 1, 3, 15 and maxValue 60.
            carry *= mapping.maxValue
        }
    }

    /**
     * Count of distinct packed values, so valid keys lie in 0 until maxValue.
     */
    val maxValue: BigInteger
        get() {
            // Computed as a BigInteger so that a product beyond Long.MAX_VALUE shows up instead of
            // wrapping.
            var carry = BigInteger.ONE
            for (mapping in _mappings) {
                carry *= mapping.maxValue.toBigInteger()
            }
            return carry
        }

    override val max: Long
        get() = maxValue.toLong()

    override fun toX(y: IntArray): Long {
        var result = 0L
        for (mapping in _mappings) {
            // e.g. values 2, 4, 1 with carries 1, 3, 15 give 2 + 12 + 15 = 29.
            result += mapping.carry * mapping.memberToValue(y[mapping.dimensionPosition])
        }
        return result
    }

    override fun toY(x: Long): IntArray {
        val data = _fixedMembers.copyOf()
        for (mapping in _mappings) {
            // Reverses toX: 29 gives (29 / 1) % 3 = 2, (29 / 3) % 5 = 4 and (29 / 15) % 4 = 1.
            data[mapping.dimensionPosition] = mapping.valueToMember(((x / mapping.carry) % mapping.maxValue).toInt())
        }
        return data
    }

    private class MemberMap(val dimensionPosition: Int, members: Collection<Int>) {
        var carry: Long = 1L
        val mapping: IntArray
        val maxValue: Int

        init {
            val max = members.maxOrNull() ?: 0
            // Few members spread over a wide range: map each member to its index in a sorted table
            if (members.size <= 64 && max >= 1024 || members.size <= 32 && max >= 128 || members.size <= 4 && max >= 32) {
                val m = IntArray(members.size)
                members.forEachIndexed { index, i -> m[index] = i }
                m.sort()
                mapping = m
                maxValue = members.size
            } else {
                mapping = IntArray(0)
                // Members map to themselves, so every position from 0 to max is accepted.
                maxValue = max + 1
            }
        }

        fun memberToValue(memberPosition: Int): Int {
            val m = mapping
            return if (m.isEmpty()) memberPosition else {
                // A member missing from the table fails the require.
                val index = m.binarySearch(memberPosition)
                require(index >= 0)
                index
            }
        }

        fun valueToMember(value: Int): Int {
            return if (mapping.isEmpty()) value else mapping[value]
        }
    }
}
