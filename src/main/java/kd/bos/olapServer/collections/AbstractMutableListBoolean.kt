package kd.bos.olapServer.collections

import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue

/**
 * Booleans packed 64 to a long: full words are stored in longList, the last partial word is kept
 * in lastValue with remCount of its bits used. Boolean i lives in word i / 64 at bit i % 64, so
 * count is longList.count * 64 + remCount.
 */
abstract class AbstractMutableListBoolean(
        remCount: Int,
        protected val longList: IMutableListLong,
        lastValue: Long) : IMutableListBoolean {

    protected var remCount: Int = remCount
        private set

    protected var lastValue: Long = lastValue
        private set

    override val count: Int
        get() = longList.count * 64 + remCount

    override fun get(index: Int): Boolean {
        require(0 <= index && index < count)
        // index shr 6 is index / 64 and index and 63 is index % 64; e.g. index 130 is bit 2 of
        // word 2.
        val longIndex = index shr 6
        // Word number longList.count is the partial word, held in lastValue.
        val word = if (longIndex < longList.count) longList[longIndex] else lastValue
        return word.getBit(index and 63)
    }

    override fun add(value: Boolean): Int {
        val index = count
        lastValue = if (value) lastValue.setTrue(remCount) else lastValue.setFalse(remCount)
        remCount++
        // A filled word moves to longList and the next word starts empty.
        if (remCount == 64) {
            longList.add(lastValue)
            lastValue = 0L
            remCount = 0
        }
        return index
    }

    /**
     * Overwrites an existing boolean; a full word can be changed only when longList is an
     * IMutableCanSetListLong.
     */
    operator fun set(index: Int, value: Boolean) {
        require(0 <= index && index < count)
        val longIndex = index shr 6
        val bit = index and 63
        if (longIndex < longList.count) {
            // Throws ClassCastException when longList cannot set, even for a valid index.
            val list = longList as IMutableCanSetListLong
            val word = list[longIndex]
            list[longIndex] = if (value) word.setTrue(bit) else word.setFalse(bit)
        } else {
            lastValue = if (value) lastValue.setTrue(bit) else lastValue.setFalse(bit)
        }
    }
}
