/*
 * Turns an iterator of indexed 64-bit words into the positions of their set bits, calculated as
 * word index × 64 + bit. For example, a word at index 2 with bits 0 and 5 set yields 128 and then
 * 133. longIndex -1 means a new word must be fetched, and -2 means the source is exhausted.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IIndexValueIterator

class RowIndexIterator(private val longIterator: IIndexValueIterator) : IRowIndexIterator {

    private var longIndex = -1
    private var value = 0L
    private var boolIndex = -1
    override fun next(): Boolean {
        while (true) {
            if (this.longIndex < 0) {
                if (!getNextLong()) {
                    return false
                }
            }
            if (getNextTrue()) {
                return true
            }
        }
    }

    private fun getNextLong(): Boolean {
        if (longIndex == -1) {
            if (longIterator.next()) {
                longIndex = longIterator.index
                value = longIterator.value
                return true
            }
            // The value -2 makes every later next() return false without calling the source again.
            longIndex = -2
        }
        return false
    }

    private fun getNextTrue(): Boolean {
        while (boolIndex < 63) {
            ++boolIndex
            if ((value and (1L shl boolIndex)) != 0L) {
                return true
            }
        }
        // Resetting both fields makes the next call fetch the following word and scan it from bit
        // 0.
        boolIndex = -1
        longIndex = -1
        return false
    }

    override val current: Int
        get() = longIndex * 64 + boolIndex
}
