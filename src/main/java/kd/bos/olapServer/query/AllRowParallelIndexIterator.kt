/*
 * Walks rows one range at a time, taking ranges from the spliterator and iterating each with an
 * AllRowIndexIterator until a range with count 0 ends the walk.
 */
package kd.bos.olapServer.query

class AllRowParallelIndexIterator(
    private val spliterator: IntSpliterator
) : IRowIndexIterator {

    private var _currentItr: IRowIndexIterator = IRowIndexIterator.Empty

    override val current: Int
        get() = _currentItr.current

    override fun next(): Boolean {
        // When the current range runs out, one new range is fetched; if it is empty, next returns
        // false.
        return _currentItr.next() ||
                getNextRange().next()
    }

    private fun getNextRange(): IRowIndexIterator {
        val range = spliterator.nextRange()
        val iterator =
            if (range.count == 0)
                IRowIndexIterator.Empty
            else
                AllRowIndexIterator(range.index, range.count)
        _currentItr = iterator
        return iterator
    }
}
