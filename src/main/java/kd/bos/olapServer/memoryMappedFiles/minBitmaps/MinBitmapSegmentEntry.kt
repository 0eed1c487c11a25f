/*
 * Mutable holder for one segment's offset, bitmap flag and value counts; the no-argument form
 * marks an unset segment.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

class MinBitmapSegmentEntry(var position: Long, var isBitmap: Boolean, var frontEmptyCount: Int, var validCount: Int) {
    constructor() : this(-1, false, 0, 0)

    fun clone_2(): MinBitmapSegmentEntry {
        return MinBitmapSegmentEntry(position, isBitmap, frontEmptyCount, validCount)
    }
}
