/*
 * Mutable holder for one bitmap index entry's flag and counts.
 */
package kd.bos.olapServer.memoryMappedFiles

internal class MinBitmapIndexEntry(var isBitmap:Boolean,var FrontEmptyCount:Int, var ValidCount:Int, var NextSegmentStart:Int) {


}
