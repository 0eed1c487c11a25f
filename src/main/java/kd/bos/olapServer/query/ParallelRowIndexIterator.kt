/*
 * Row-index iterator for one worker in a parallel scan: it keeps taking the next range from a
 * spliterator shared with other workers and iterates the set rows in it. With a plan root node,
 * rows come from the node's index scanner over the range, filtered through the node's bitmap,
 * which is ANDed with validBitmap when one is given. Without a root node, they come straight from
 * validBitmap's valid values. The scanner and bitmap are built from res on first use and reused
 * for every later range.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.storages.pools.TaskResourceContainer

class ParallelRowIndexIterator(
    private val res: TaskResourceContainer,
    private val sharedRangeSpliterator: IntSpliterator,
    private val rootNode: QueryExecutionPlan.ITaskNode?,
    private val validBitmap: IImmutableBitmap? = null) : IRowIndexIterator {
    private var _indexScanner: IIndexScanner? = null
    private var _bitmap: IImmutableBitmap? = null
    private var _currentItr: IRowIndexIterator = IRowIndexIterator.Empty

    override val current: Int
        get() = _currentItr.current

    /**
     * Drains the current range first, then keeps pulling ranges, passing over any that yield no
     * row, until one does or the spliterator is used up.
     */
    override fun next(): Boolean {
        if (_currentItr.next()) {
            return true
        }
        var currentItr = nextRange
        while (currentItr != IRowIndexIterator.Empty) {
            if (currentItr.next()) {
                return true
            }
            currentItr = nextRange
        }
        return false
    }

    /**
     * Returns Empty only when the spliterator hands out an empty range, which ends iteration in
     * next. Storing the result in _currentItr lets current and the next call see it.
     */
    private val nextRange: IRowIndexIterator
        get() {
            val currentRange = sharedRangeSpliterator.nextRange()
            val currentItr = if (currentRange.count == 0) {
                IRowIndexIterator.Empty
            } else if (rootNode != null) {
                var indexScanner = _indexScanner
                var bitmap = _bitmap
                if (indexScanner == null || bitmap == null) {
                    indexScanner = rootNode.createIndexScanner(res)
                    _indexScanner = indexScanner
                    bitmap = rootNode.createBitmap(res)
                    _bitmap = bitmap
                }
                val rangeIndexes = IndexIterator(indexScanner, currentRange.index, currentRange.count)
                val andBitmap = if (validBitmap == null) {
                    bitmap
                } else {
                    ImmutableAndBitmap(arrayOf(bitmap, validBitmap))
                }
                RowIndexIterator(ValidValueIterator(andBitmap, rangeIndexes))
            } else {
                // Without a root node, validBitmap must be given and must not be the all-valid
                // singleton. The range end passed to getValidValues is inclusive, taken from
                // currentRange.last.
                require(validBitmap !is AllValidQueryBitmap)
                val validBitmap = validBitmap!!
                RowIndexIterator(validBitmap.getValidValues(currentRange.index..currentRange.last))
            }
            _currentItr = currentItr
            return currentItr
        }
}
