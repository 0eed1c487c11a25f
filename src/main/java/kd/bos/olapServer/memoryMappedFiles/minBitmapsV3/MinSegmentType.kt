/*
 * Five segment encodings; each value equals its declaration ordinal.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

enum class MinSegmentType(val value:Int){
    MinArray(0),
    MinBitmap(1),
    MinRunLength(2),
    RoaringArray(3),
    RoaringRunLength(4)
}
