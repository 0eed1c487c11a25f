/*
 * Combines scanners by AND, so a row is valid only when every scanner finds it valid.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IIndexScanner

class AndIndexScanner(private val scanners: Array<IIndexScanner>) : IIndexScanner {

    init {
        require(scanners.isNotEmpty())
    }

    override fun isEmptyValue(index: Int): Boolean {
        for (scanner in scanners) {
            if (scanner.isEmptyValue(index)) {
                return true
            }
        }
        return false
    }

    /**
     * Skips ahead until all scanners agree the row is valid. For example, if A is empty at rows
     * 0–1 and B at row 2, starting at 0: A skips 2, B skips 1, then A skips 0, so it returns 3.
     */
    override fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int {
        var columnIndex = 0
        var isValidColumnCount = 0
        var newIndex = index

        var max = maxEmptyCount
        val columnCount = scanners.size
        // Cycle through the scanners until every one of them in turn reports no further empty rows
        while (isValidColumnCount < columnCount) {
            val column = scanners[columnIndex]
            val emptyCount = column.getNextEmptyCount(newIndex, max)
            if (emptyCount > 0) {
                newIndex += emptyCount
                max -= emptyCount
                if (max <= 0) {
                    break
                }
                // The scanner that just skipped is now at a row it finds valid, so only it counts;
                // the others must check the new index again.
                isValidColumnCount = 1
            } else {
                isValidColumnCount++
            }

            if (++columnIndex == columnCount) {
                columnIndex = 0
            }
        }

        return newIndex - index
    }

    /**
     * Lowers the request to the smallest count any scanner gives. For example, with 10 asked, A
     * returns 10 and B returns 4, so C is asked for 4; a 0 from any scanner returns 0.
     */
    override fun getNextValidCount(index: Int, minValidCount: Int): Int {
        var result = minValidCount
        for (scanner in scanners) {
            val validCount = scanner.getNextValidCount(index, result)
            if (validCount == 0) {
                return 0
            } else if (validCount < result) {
                result = validCount
            }
        }
        return result
    }
}
