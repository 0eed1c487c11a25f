/*
 * Tree node rebuilt as a full or empty filter from its bitmap bit.
 */
package kd.bos.olapServer.query.match

internal class PartitionFilterBitmapNode : FilterBitmapNode {
    constructor(bitmap: AbstractMatchBitmap) : super(bitmap) {}
}
