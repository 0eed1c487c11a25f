package kd.bos.olapServer.memoryMappedFiles

/**
 * Plain mutable record of one segment: a bitmap flag, the next segment's start, its own start and
 * its valid count.
 */
data class SegmentEntry(
    var IsBitmap: Boolean,
    var NextSegmentStart: Int,
    var Start: Short,

    var ValidCount: Short)
