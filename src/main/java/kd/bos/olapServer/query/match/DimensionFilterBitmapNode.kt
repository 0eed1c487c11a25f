/*
 * Keeps the source DimensionFilter alongside the node's bitmap.
 */
package kd.bos.olapServer.query.match

import kd.bos.olapServer.query.models.DimensionFilter

internal class DimensionFilterBitmapNode(bitmap: AbstractMatchBitmap, val filter: DimensionFilter) : FilterBitmapNode(bitmap) {
}
