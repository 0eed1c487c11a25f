/*
 * Counts row indexes from start up to start + rowCount - 1, for example 5, 6, 7 for start 5 and
 * rowCount 3; call next before reading current.
 */
package kd.bos.olapServer.query

class AllRowIndexIterator(start: Int, rowCount: Int) : IRowIndexIterator {
    
    private var _currentIndex = start - 1
    private val _end = start + rowCount

    constructor(rowCount: Int) : this(0, rowCount)

    override val current: Int
        get() = _currentIndex

    override fun next(): Boolean {
        _currentIndex++
        return _currentIndex < _end
    }

}
