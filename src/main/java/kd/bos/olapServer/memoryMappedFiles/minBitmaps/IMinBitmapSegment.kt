/*
 * Segment contract: update may return a replacement segment, and callers must keep using that one
 * afterwards.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

//最小段位图类型段
interface IMinBitmapSegment {

    fun update(index: Int, value: Long): IMinBitmapSegment

    operator fun get(index: Int): Long

    fun force()

    fun fillSegmentEntry(entry: MinBitmapSegmentEntry)

    val nextSegmentOffset: Long
}
