/*
 * Base of the node tree mirroring a filter: each node's bitmap plus child nodes.
 */
package kd.bos.olapServer.query.match

internal abstract class FilterBitmapNode(val bitmap: AbstractMatchBitmap) {
    val children = mutableListOf<FilterBitmapNode>()
}
