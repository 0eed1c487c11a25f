/*
 * Hands out ints from a source that many readers may share. It takes up to 512 at a time while
 * holding the source's monitor, then serves them from a private cache without locking.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIntIterator
import kd.bos.olapServer.query.IRowIndexIterator

class IntBatchLockedResourceIterator<TSource : IIntIterator>(
    private val source: TSource
) : IRowIndexIterator {
    private val cacheArray = IntArray(512)

    init {
        require(cacheArray.isNotEmpty())
    }

    private fun load(array: IntArray, size: Int): Int {
        synchronized(source) {
            var cnt = 0
            // Stops early when the source is exhausted. The returned count can therefore be
            // anywhere from 0 to size.
            while (cnt < size && source.next()) array[cnt++] = source.current
            return cnt
        }
    }

    private fun loadArray(): IntArray {
        _size = load(cacheArray, cacheArray.size)
        _index = 0
        return cacheArray
    }

    private var _current: Int

    private var _size: Int = 0
    private var _index: Int = 0

    init {
        // Before the first load the cache is all zeros, so current reads 0 until next succeeds.
        _current = cacheArray[0]
    }

    override fun next(): Boolean {
        // Example: a source of 1000 ints yields a load of 512, then a load of 488. A third load
        // returns 0, and next reports false.
        val array = if (_index < _size) cacheArray else loadArray()
        if (_size == 0) return false
        _current = array[_index++]
        return true
    }

    override val current: Int
        get() = _current
}
