/*
 * Node for an AndFilter, holding its children's intersected bitmap.
 */
package kd.bos.olapServer.query.match

internal class AndFilterBitmapNode(bitmap: AbstractMatchBitmap) : FilterBitmapNode(bitmap) {
}
