/*
 * Walks the partitions of a cube that a filter can match and yields, for each, the partition
 * workspace plus a filter narrowed to that partition. The filter becomes a tree of bitmap nodes.
 * Each set bit in the root bitmap stands for one partition key, which is mapped to a partition
 * position. For each new position, next() rebuilds a filter from the tree, optimizes it, and skips
 * the partition if nothing can match. Callers must call next() and get true before reading
 * curWorkspace or curFilter.
 */
package kd.bos.olapServer.query.match

import java.util.BitSet

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.ContainerFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.EmptyFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.FullFilter
import kd.bos.olapServer.query.models.OrFilter
import kd.bos.olapServer.storages.PartitionCubeWorkspace

class MatchCubeWorkspaceIterator constructor(
    filter:Filter?
    , private val cube: Cube
    , private val subCubeWorkspaces: Array<PartitionCubeWorkspace>)
{
    private var _cubeWorkspace: PartitionCubeWorkspace? = null
    /**
     * Reused buffer that the factory overwrites with the partition key for each bit index before
     * the position lookup.
     */
    private val key: SimpleRowKey = SimpleRowKey(this.cube)
    private val factory: MatchBitmapFactory = MatchBitmapFactory(this.cube.partition.partitionDimensions)
    private val masterTree: FilterBitmapNode = this.factory.createMatchBitmap(filter)
    private var _currentFilter:Filter? = null
    /**
     * Starts at -1 so the first nextSetBit call in next() scans from index 0.
     */
    private var _currentBitmapIndex: Int = -1
    // Partitions already returned, so each workspace is visited at most once
    private val returnFlg: BitSet = BitSet(this.subCubeWorkspaces.size)

    /**
     * Throws NullPointerException if read before next() has returned true.
     */
    val curWorkspace: PartitionCubeWorkspace
        get() {
            return this._cubeWorkspace!!
        }

    /**
     * Null means the whole current partition matches, because next() maps a FullFilter result to
     * null.
     */
    val curFilter:Filter?
        get() {
            return this._currentFilter
        }

    /**
     * The rebuild reads _currentBitmapIndex, so next() must set it before calling this.
     */
    private fun createFilter(position: Int): Filter? {
        val filter = this.createFilter(this.masterTree, position)
        val optimizer = MatchModelOptimizer(filter)
        return optimizer.optimize()
    }

    private fun createFilter(node: FilterBitmapNode, position: Int): Filter {
        val newFilter: Filter
        // Dimension nodes are copied as they are, keeping their member list for this partition.
        if (node is DimensionFilterBitmapNode) {
            val df = DimensionFilter(node.filter.dimension)
            df.members.addAll(node.filter.members)
            newFilter = df
        } else if (node is PartitionFilterBitmapNode) {
            // A partition node becomes all or nothing depending on its bit at the current index.
            newFilter = if (node.bitmap.isMark(this._currentBitmapIndex)) {
                FullFilter()
            } else {
                EmptyFilter()
            }
        } else if (!node.bitmap.isMark(this._currentBitmapIndex)) {
            newFilter = EmptyFilter()
        } else {
            val cur: ContainerFilter = when (node) {
                is AndFilterBitmapNode -> {
                    AndFilter()
                }
                is OrFilterBitmapNode -> {
                    OrFilter()
                }
                else -> {
                    throw NotSupportedException()
                }
            }
            for (child in node.children) {
                cur.add(this.createFilter(child, position))
            }
            newFilter = cur
        }
        return newFilter
    }

    operator fun next(): Boolean {
        val matchResult = this.masterTree.bitmap
        this._currentBitmapIndex = matchResult.nextSetBit(this._currentBitmapIndex + 1)
        // Bits at or beyond factory.size are never turned into keys, which ends the scan.
        while (this._currentBitmapIndex >= 0 && this._currentBitmapIndex < this.factory.size) {
            this.factory.setKey(this._currentBitmapIndex, key.array)
            val position = this.cube.partition.getPartitionPosition(this.key)
            // Several bit indexes can map to one position, and only the first is considered.
            if (!this.returnFlg[position]) {
                this.returnFlg[position] = true
                val newFilter = this.createFilter(this._currentBitmapIndex)
                // An empty result skips the partition, but its position stays flagged, so later
                // bits mapping there are ignored too.
                if (newFilter !is EmptyFilter) {
                    this._currentFilter = if (newFilter is FullFilter) {
                        null
                    } else {
                        newFilter
                    }
                    this._cubeWorkspace = this.subCubeWorkspaces[position]
                    return true
                }
            }
            this._currentBitmapIndex = matchResult.nextSetBit(this._currentBitmapIndex + 1)
        }
        return false
    }
}
