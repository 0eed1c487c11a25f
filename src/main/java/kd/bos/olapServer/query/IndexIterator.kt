/*
 * Walks the indexes in [startIndex, startIndex + count) that the scanner reports as non-empty,
 * skipping empty runs and taking valid runs in bulk rather than testing each index. A small state
 * machine alternates between finding a run of valid indexes and skipping a run of empty ones;
 * _current is the position and _validCount the indexes left in the current valid run. All
 * advancing happens in hasNext, and nextInt only returns _current, so hasNext must be called
 * exactly once before each nextInt.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IIndexScanner

class IndexIterator(private val scanner: IIndexScanner, startIndex: Int, count: Int) : IntIterator() {
    private enum class IndexState {
        Init, Valid, Empty, End
    }

    private val _endIndex: Int
    private var _state: IndexState
    private var _hasValidIndex: Boolean
    private var _current: Int
    private var _validCount = 0

    constructor(scanner: IIndexScanner, count: Int) : this(scanner, 0, count)

    override fun hasNext(): Boolean {
        // Inside a valid run, step to the next index; when the run is used up, fall through to
        // look for the next one. Example: a run of 3 at index 0 yields 0, 1 and 2, then _current
        // reaches 3 with the run exhausted.
        if (_hasValidIndex && hasNextIndex()) {
            return true
        }
        while (_current < _endIndex) {
            if (_state == IndexState.Valid) {
                if (scanValidIndexes()) {
                    _hasValidIndex = true
                    // Switching to Empty means that once this run is used up, the next scan skips
                    // the empty indexes after it.
                    _state = IndexState.Empty
                    return true
                }
            }
            if (_state == IndexState.Empty) {
                //取到有效索引，扫描空值索引
                if (scanEmptyIndexes()) {
                    _state = IndexState.Valid
                }
            }
        }
        _state = IndexState.End
        return false
    }

    private fun scanEmptyIndexes(): Boolean {
        val maxEmptyCount = _endIndex - _current
        val emptyCount = scanner.getNextEmptyCount(_current, maxEmptyCount)
        require(emptyCount >= 0)
        // The empty run is jumped in one step; the scanner is asked for at most the indexes left
        // before _endIndex.
        _current += emptyCount
        return emptyCount > 0
    }

    private fun scanValidIndexes(): Boolean {
        val minValidCount = _endIndex - _current
        val validCount = scanner.getNextValidCount(_current, minValidCount)
        _validCount = validCount
        return validCount > 0
    }

    private fun hasNextIndex(): Boolean {
        _current++
        _validCount--
        return if (_validCount <= 0) {
            _hasValidIndex = false
            false
        } else {
            true
        }
    }

    override fun nextInt(): Int {
        return _current
    }

    init {
        _endIndex = startIndex + count
        _state = if (_endIndex == startIndex) {
            IndexState.End
        } else if (scanner.isEmptyValue(startIndex)) {
            IndexState.Empty
        } else {
            IndexState.Valid
        }
        require(startIndex >= 0)
        require(count >= 0)
        _hasValidIndex = false
        _current = startIndex
        _validCount = 0
    }
}
