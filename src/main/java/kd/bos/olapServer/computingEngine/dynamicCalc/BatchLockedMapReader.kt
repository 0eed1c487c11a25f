/*
 * Pulls entries from an iterator that other readers may share, copies them in batches into a fixed
 * pool of 512 reusable rows, and hands them out one at a time through next, currentDimensionKey
 * and currentValue. Each refill holds the iterator's monitor only while a batch is copied. The
 * batch size doubles on each refill (4, 8, and so on up to 512). Rows are overwritten on every
 * refill, so a key or value read from the current row is only valid until the batch is used up.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

internal class BatchLockedMapReader(cube: Cube, source: Iterator<Map.Entry<IDimensionKeys, Any?>>) : IDynamicCalcReader {

    /**
     * The shared iterator is read under its own lock.
     */
    private val source = source
    /**
     * Rows and their key arrays are allocated once, and map overwrites them in place on every
     * refill.
     */
    private val cacheArray = Array(512) { KeyValueEntry<SimpleRowKey, Any?>(SimpleRowKey(cube), null) }

    private var _current = cacheArray[0]
    private var _size = 0
    private var _index = 0
    /**
     * Doubled before each load, so the first batch is 4 rows, not 2.
     */
    private var _loadSize = 2

    /**
     * Returns how many rows were filled; a result below size means the iterator had no more
     * entries at that moment.
     */
    private fun load(array: Array<KeyValueEntry<SimpleRowKey, Any?>>, size: Int): Int {
        var realSize = 0
        // Locking the iterator keeps each hasNext/next pair atomic against other readers that lock
        // the same object.
        synchronized(source) {
            while (realSize < size && source.hasNext())
                map(source.next(), array[realSize++])
        }
        return realSize
    }

    private fun map(sourceItem: Map.Entry<IDimensionKeys, Any?>, row: KeyValueEntry<SimpleRowKey, Any?>) {
        val array = row.key.array
        val key = sourceItem.key
        // Copies every position of the row key, so the source key must have at least as many
        // positions.
        for (i in 0 until array.size)
            array[i] = key[i]
        row.value = sourceItem.value
    }

    private fun loadArray(): Array<KeyValueEntry<SimpleRowKey, Any?>> {
        var loadSize = _loadSize
        if (loadSize < cacheArray.size)
            _loadSize = (loadSize * 2).also { loadSize = it }
        if (loadSize > cacheArray.size)
            loadSize = cacheArray.size

        _size = load(cacheArray, loadSize)
        _index = 0
        return cacheArray
    }

    override fun next(): Boolean {
        // Refills only when the batch is used up; an empty refill ends reading and leaves _current
        // on the last row.
        val array = if (_index < _size) cacheArray else {
            loadArray().also { if (_size == 0) return false }
        }
        _current = array[_index]
        ++_index
        return true
    }

    override val currentDimensionKey: IDimensionKeys
        get() = _current.key

    override val currentValue: Any?
        get() = _current.value
}
