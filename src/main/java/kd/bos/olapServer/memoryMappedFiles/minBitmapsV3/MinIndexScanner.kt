/*
 * Answers run-length questions about a value index by splitting it into a 256-slot segment number
 * and an offset, then reading the facade's entries. Each stored segment holds frontEmptyCount
 * empty slots, then validCount valid slots, then empty slots to its end; a segment without an
 * entry is wholly empty. The methods use getValidSegmentEntries to find the next stored segment
 * and add whole 256-slot gaps for the segments skipped in between.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry

class MinIndexScanner(private val _indexes: MinImmutableListSegmentFacade) : IIndexScanner {

    private val _tempSegmentEntry = MinBitmapSegmentEntry(-1, false, 0, 0)



    /**
     * Counts consecutive empty slots from index. Inside the leading gap it returns what is left of
     * that gap, and inside the valid run it returns 0. Past the run it adds the tail of this
     * segment, all missing segments after it, and the next entry's leading gap.
     */
    override fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int {
        val segmentIndex = index / 256
        val remainder = index % 256
        val validEntries = _indexes.getValidSegmentEntries(segmentIndex)
        var emptyCount = 0
        if (validEntries.next()) {
            if (validEntries.segmentIndex == segmentIndex) {
                var len = validEntries.entry.frontEmptyCount - remainder
                if (len > 0) {
                    return len
                }
                if (len + validEntries.entry.validCount > 0) {
                    return 0
                }
                // Example: offset 200 lies past a run ending at 150, and the next entry is at
                // segmentIndex + 3 with 10 front empties. The result is 56 + 2 * 256 + 10 = 578.
                emptyCount = 256 - remainder
                if (validEntries.next()) {
                    val endSegmentIndex = validEntries.segmentIndex
                    require(endSegmentIndex > segmentIndex)
                    emptyCount += (endSegmentIndex - segmentIndex - 1) * 256
                    emptyCount += validEntries.entry.frontEmptyCount
                } else {
                    // With no later entry, the count stops at index + maxEmptyCount, so the total
                    // equals maxEmptyCount.
                    emptyCount += getToLastEmptyCount(segmentIndex + 1, index + maxEmptyCount)
                }
                return emptyCount
            }
            // This segment has no entry, so the iterator already sits on the next stored one.
            emptyCount = 256 - remainder
            val endSegmentIndex = validEntries.segmentIndex
            emptyCount += (endSegmentIndex - segmentIndex - 1) * 256
            emptyCount += validEntries.entry.frontEmptyCount
            return emptyCount
        }
        // No entry exists at or after this segment. For example, index 300 with maxEmptyCount 1000
        // gives 212 + (5 - 2) * 256 + 20 = 1000.
        emptyCount = 256 - remainder
        emptyCount += getToLastEmptyCount(segmentIndex + 1, index + maxEmptyCount)
        return emptyCount
    }

    /**
     * Equals count - startSegmentIndex * 256, the number of slots from the start of that segment
     * up to count.
     */
    private fun getToLastEmptyCount(startSegmentIndex: Int, count: Int): Int {
        return (count / 256 - startSegmentIndex) * 256 + count % 256
    }

    /**
     * Counts consecutive valid slots from index and returns 0 when index is empty. It continues
     * into the next segment only when that segment is numerically adjacent, the current run
     * reaches slot 255, and the next run starts at offset 0. Example: offset 250 in a full
     * segment, followed by a segment with 100 valid slots from 0, gives 6 + 100 = 106.
     */
    override fun getNextValidCount(index: Int, minValidCount: Int): Int {
        val segmentIndex = index / 256
        var remainder = index % 256
        val validEntries = _indexes.getValidSegmentEntries(segmentIndex)
        var pre = segmentIndex - 1
        var validCount = 0
        while (validEntries.next() && validEntries.segmentIndex == pre + 1) {
            val entry = validEntries.entry
            val vf = entry.validCount + entry.frontEmptyCount
            if (remainder < entry.frontEmptyCount || remainder >= vf) {
                break
            }
            validCount += vf - remainder
            if (vf < 256) {
                break
            }
            // Clamping happens only when the run continues past this segment; a run that ends
            // inside it returns its full length.
            if (validCount >= minValidCount) {
                validCount = minValidCount
                break
            }
            pre = validEntries.segmentIndex
            remainder = 0
        }
        return validCount
    }

    /**
     * A missing segment decodes with 256 front empties, so every offset in it tests empty. The
     * temp entry is reused across calls.
     */
    override fun isEmptyValue(index: Int): Boolean {
        val segmentIndex = index / 256
        val entry = _tempSegmentEntry
        _indexes.fillSegmentEntry(segmentIndex, entry)
        val real = index % 256 - entry.frontEmptyCount
        return real < 0 || real >= entry.validCount
    }
}
