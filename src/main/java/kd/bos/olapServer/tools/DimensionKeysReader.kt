/*
 * Walks parallel int lists row by row: each list is one key column, next advances a shared row
 * index, and current gathers that row's value from every list.
 */
package kd.bos.olapServer.tools

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.dataAdapter.IDimensionKeysReader

internal class DimensionKeysReader constructor(private val lists: Array<IImmutableListInt>) : IDimensionKeysReader {

    override val type: String get() = "DimensionKeysReader.v1"

    private val _count: Int

    private val _listSize: Int

    private var _index: Int

    private val _intArrayCache: IntArray

    /**
     * Returns the same cached array, overwritten in place, so a caller keeping a row must copy it
     * before calling next again.
     */
    override val current: IntArray
        get() {
            val array = _intArrayCache
            for (i in 0.._listSize - 1)
                array[i] = lists[i][_index]
            return array
        }

    init {
        // Row count comes from the first list only; the index starts at -1 so the first next moves
        // to row 0.
        require(lists.isNotEmpty())
        this._count = lists[0].count
        this._listSize = lists.size
        this._index = -1
        this._intArrayCache = IntArray(_listSize)
    }

    override operator fun next(): Boolean {
        _index = _index + 1
        return _index < _count
    }

    override fun close() {
        for (element in lists) {
            (element as? Closeable)?.close()
        }
    }
}
