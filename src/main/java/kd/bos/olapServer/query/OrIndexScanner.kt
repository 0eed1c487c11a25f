/*
 * Index scanner for the union of several scanners: an index is empty only when every scanner
 * reports it empty.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IIndexScanner

class OrIndexScanner(private val scanners: Array<IIndexScanner>) : IIndexScanner {

    init {
        require(scanners.isNotEmpty())
    }

    override fun isEmptyValue(index: Int): Boolean {
        for (scanner in scanners) {
            if (!scanner.isEmptyValue(index)) {
                return false
            }
        }
        return true
    }

    /**
     * The union's empty run is the shortest empty run among the scanners, because any scanner with
     * a value ends it. Each later scanner is asked only up to the current minimum, and a zero ends
     * the search at once.
     */
    override fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int {
        var min = maxEmptyCount
        val length = scanners.size
        var i = 0
        while (i < length) {
            val value = scanners[i].getNextEmptyCount(index, min)
            if (value == 0) {
                return 0
            }
            if (value < min) {
                min = value
            }
            i++
        }
        return min
    }

    /**
     * Extends the valid run by cycling through the scanners, each continuing from where the run
     * currently ends, until the run reaches minValidCount or no other scanner can extend it.
     * Example: A valid on 0 to 4 and B on 3 to 9, from index 0 with limit 20: A gives 5, B gives 5
     * (5 to 9), then A gives 0 and the result is 10.
     */
    override fun getNextValidCount(index: Int, minValidCount: Int): Int {
        var columnIndex = 0
        var isEmptyColumnCount = 0
        var validCount = 0
        while (isEmptyColumnCount < scanners.size) {
            val column = scanners[columnIndex]
            val tmp = column.getNextValidCount(index + validCount, minValidCount - validCount)
            if (tmp > 0) {
                validCount += tmp
                if (validCount >= minValidCount) {
                    return minValidCount
                }
                // Resetting to 1 counts the scanner that just extended the run, so the loop ends
                // once all the others fail in a row.
                isEmptyColumnCount = 1
            } else {
                isEmptyColumnCount++
            }
            columnIndex++
            if (columnIndex == scanners.size) {
                columnIndex = 0
            }
        }
        return validCount
    }
}
