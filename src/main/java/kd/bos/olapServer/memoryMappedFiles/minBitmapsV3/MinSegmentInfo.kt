/*
 * Mutable record of one segment's type, leading empty count, valid count and position.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

data class MinSegmentInfo(
    var segmentType: MinSegmentType,
    var frontEmptyCount: Int,
    var validCount: Int,
    var position: Int
)
