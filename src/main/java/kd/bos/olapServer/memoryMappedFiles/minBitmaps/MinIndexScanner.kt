package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IIndexScanner

internal class MinIndexScanner(private val _indexes: MinBitmapListSegmentFacade): IIndexScanner {

    private val _tempSegmentEntry = MinBitmapSegmentEntry(-1L, false, 0, 0)
    override fun isEmptyValue(index: Int): Boolean {
        val segmentIndex = index / 256
        val entry = _tempSegmentEntry
        _indexes.fillSegmentEntry(segmentIndex, entry)
        // The index is empty if it falls before the front-empty run or after the valid run of its
        // segment.
        val real = (index % 256) - entry.frontEmptyCount
        return real < 0 || real >= entry.validCount
    }

    override fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int {
        val segmentIndex = index / 256
        val remainder = index % 256
        val validEntries = _indexes.getValidSegmentEntries(segmentIndex)
        var emptyCount = 0
        if (validEntries.next()) {
            if(validEntries.segmentIndex == segmentIndex) {
                // A positive value means the index sits in the leading empty run, which ends
                // exactly where the valid words start.
                val len = validEntries.entry.frontEmptyCount - remainder
                if(len > 0)
                    return len
                if(len + validEntries.entry.validCount > 0)
                    return 0

                // The index is past the valid words, so the rest of this segment is empty. The
                // count then extends to the front gap of the next valid segment.
                emptyCount = 256 - remainder
                if (validEntries.next()) {
                    val endSegmentIndex = validEntries.segmentIndex
                    require(endSegmentIndex > segmentIndex)
                    return emptyCount + (endSegmentIndex - segmentIndex - 1)*256 + validEntries.entry.frontEmptyCount
                } else {
                    // With no later valid segment, the count runs up to index+maxEmptyCount. For
                    // example, segment 0, remainder 10 and max 600 give 246+344=590, which is 600
                    // minus 10.
                    return emptyCount + getToLastEmptyCount(segmentIndex+1, index + maxEmptyCount)
                }
            } else {
                emptyCount = 256 - remainder
                val endSegmentIndex = validEntries.segmentIndex
                return emptyCount + (endSegmentIndex - segmentIndex - 1)*256 + validEntries.entry.frontEmptyCount
            }
        } else {
            emptyCount = 256 - remainder
            return emptyCount + getToLastEmptyCount(segmentIndex+1, index + maxEmptyCount)
        }
    }

    private fun getToLastEmptyCount(startSegmentIndex:Int, count: Int): Int {
        // Counts words from the start of startSegmentIndex up to count. For example, start 1 and
        // count 610 give 256+98=354.
        return (count/256 - startSegmentIndex)*256 + (count%256)
    }

    override fun getNextValidCount(index: Int, minValidCount: Int): Int {
        val segmentIndex = index / 256
        var remainder = index % 256
        val validEntries = _indexes.getValidSegmentEntries(segmentIndex)
        var pre = segmentIndex-1
        var validCount = 0
        // Only consecutive segments extend a run. A missing segment ends it.
        while(validEntries.next() && validEntries.segmentIndex == pre + 1) {
            val entry = validEntries.entry
            val vf = entry.validCount + entry.frontEmptyCount
            if(remainder < entry.frontEmptyCount || remainder >= vf)
                return validCount
            validCount += (vf - remainder)
            // A segment whose valid words stop before 256 ends the run there.
            if(vf < 256) return validCount
            // The result is capped at the caller's minimum once enough valid words are found.
            if(validCount >= minValidCount) return minValidCount
            pre = validEntries.segmentIndex
            remainder = 0
        }

        return validCount
    }
}
