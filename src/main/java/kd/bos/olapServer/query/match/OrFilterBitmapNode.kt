/*
 * Tree node whose children are rebuilt under one OrFilter when its bit is marked.
 */
package kd.bos.olapServer.query.match

internal class OrFilterBitmapNode : FilterBitmapNode {
    constructor(bitmap: AbstractMatchBitmap) : super(bitmap) {}
}
