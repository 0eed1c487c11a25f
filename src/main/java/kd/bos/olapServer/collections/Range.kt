/*
 * Immutable span of non-negative integers given by start index and count, which can be packed into
 * one Int or Long and read back.
 */
package kd.bos.olapServer.collections

class Range(val index: Int, val count: Int) {

    companion object {
        private val Empty: Range = Range(0, 0)
        val empty: Range get() = Empty

        /**
         * The low 16 bits hold the index and the next 16 the count, so 0x00030005 gives index 5
         * and count 3.
         */
        fun parseFromInt32(rangeInt32: Int): Range {
            return Range(rangeInt32 and 0xffff, (rangeInt32 shr 16) and 0xffff)
        }

        fun parseFromInt64(rangeInt64: Long): Range {
            return Range((rangeInt64 and 0xffffffff).toInt(), ((rangeInt64 shr 32) and 0xffffffff).toInt())
        }
    }

    init {
        require(index >= 0)
        require(count >= 0)
    }

    val start: Int
        get() = index

    /**
     * For an empty range this is index - 1, so Range(5, 0) prints as 5..4.
     */
    val last: Int
        get() = index + count - 1

    fun toInt32(): Int {
        require(index >= 0 && index < 65536)
        require(count >= 0 && count < 65536)
        // A count of 32768 or more sets the sign bit and yields a negative Int; parseFromInt32
        // masks after shifting, so it still reads the count back.
        return (count shl 16) or index
    }

    fun toInt64(): Long {
        return (count.toLong() shl 32) or index.toLong()
    }

    override fun equals(other: Any?): Boolean {
        return other is Range && other.index == index && other.count == count
    }

    val isEmpty: Boolean
        get() = count == 0

    override fun hashCode(): Int {
        return index xor count
    }

    override fun toString(): String {
        return "$index..$last"
    }
}
