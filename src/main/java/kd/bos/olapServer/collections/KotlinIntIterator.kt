/*
 * Adapts a Kotlin IntIterator to a next()/current cursor without boxing.
 */
package kd.bos.olapServer.collections

import kotlin.collections.IntIterator

internal class KotlinIntIterator(private val source: IntIterator): IIntIterator {
    /**
     * current is 0 before the first next() and keeps the last value after the end is reached.
     */
    private var _current = 0

    override val current: Int get() = _current

    override fun next(): Boolean {
        val result = source.hasNext()
        if (result)
            _current = source.nextInt()
        return result
    }
}
