/*
 * Iterates over a range of bitmap word indexes, stopping only at nonzero words and exposing each
 * one's index and value.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.collections.IIndexValueIterator

class ValidValueIterator(private val list: IImmutableBitmap, private val indexRange: IntIterator) :
    IIndexValueIterator {

    private var _index: Int = -1

    private var _value: Long = 0L

    override operator fun next(): Boolean {
        while (indexRange.hasNext()) {
            val index = indexRange.nextInt()
            val value = list[index]
            if (value != 0L) {
                _index = index
                _value = value
                return true
            }
        }
        // Once the range runs out, index resets to -1 and value to 0, the same state as before the
        // first next().
        _index = -1
        _value = 0L
        return false
    }

    override val index: Int
        get() = _index

    override val value: Long
        get() = _value
}
