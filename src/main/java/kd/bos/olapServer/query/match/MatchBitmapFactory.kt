/*
 * Maps each combination of member indexes across the given dimensions to one int position, a
 * mixed-radix number whose place values sit in assistArray. It also turns query filters into a
 * tree of FilterBitmapNode whose bitmaps mark matching positions. createMatchBitmap recurses
 * through And and Or filters, combining child bitmaps; only filters on dimensions in this
 * factory's list become BitSets, and the rest stay full. setBitmap enumerates combinations through
 * the shared positionBuilder and positionArray, so calls on one factory must not overlap. setKey
 * reverses the encoding.
 */
package kd.bos.olapServer.query.match

import java.util.BitSet

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.objectModel.IImmutableCollection
import kd.bos.olapServer.collections.objectModel.ImmutableArray
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.OrFilter

internal class MatchBitmapFactory(dimensions: IImmutableCollection<Dimension>) {

    private val dimensions: IImmutableCollection<Dimension>
    /**
     * Indexed by Dimension.position; holds that dimension's index in dimensions, or -1 for
     * positions not in the list.
     */
    private val dimensionMap: IntArray
    /**
     * Place value per dimension index: the product of the member counts of all later dimensions,
     * so the last one is 1.
     */
    private val assistArray: IntArray
    /**
     * Product of all member counts, so 0 if any dimension has no members.
     */
    val size: Int
    private val positionArray: IntArray
    private val positionBuilder: IntArraySequenceBuilder

    init {
        this.dimensions = dimensions
        // maxPosition and init read dimensions and these arrays, so these assignments must keep
        // this order.
        this.dimensionMap = IntArray(maxPosition()) { -1 }
        this.assistArray = IntArray(dimensions.count)
        this.size = init()
        this.positionArray = IntArray(dimensions.count)
        this.positionBuilder = IntArraySequenceBuilder(positionArray)
    }

    constructor(dimensions: Array<Dimension>) : this(ImmutableArray(dimensions))

    private fun maxPosition(): Int {
        var result = -1
        for (elem in dimensions) {
            result = maxOf(result, elem.position)
        }
        return result + 1
    }

    private fun init(): Int {
        // 初始化计数器基数
        // 各维度成员数相乘
        var result = 1L;
        // Walks from the last dimension so each place value is the product of the counts already
        // passed; for counts 2, 3, 4 this gives 12, 4, 1 and size 24.
        for (i in dimensions.count - 1 downTo 0) {
            dimensionMap[dimensions[i].position] = i;
            assistArray[i] = result.toInt();
            result *= dimensions[i].members.count.toLong()
        }
        // The product is kept as Long so that passing Int.MAX_VALUE is caught here instead of
        // wrapping.
        require(result in 0..Int.MAX_VALUE) { "超出范围" }
        return result.toInt()
    }

    fun createMatchBitmap(filter: Filter?): FilterBitmapNode {
        return when (filter) {
            null -> {
                // 无任何条件
                PartitionFilterBitmapNode(AbstractMatchBitmap.FullBitmap)
            }
            is DimensionFilter -> {
                // 普通维度条件
                val index = getDimensionIndex(filter.dimension)

                // 不是分区维度
                if (index == -1) {
                    // A dimension outside this factory cannot narrow positions, so the bitmap
                    // stays full and the filter travels on the node.
                    return DimensionFilterBitmapNode(AbstractMatchBitmap.FullBitmap, filter)
                }

                // 不返回任何内容
                if (filter.members.isEmpty()) {
                    return PartitionFilterBitmapNode(AbstractMatchBitmap.EmptyBitmap)
                }

                val bitMap = BitSet(size)
                setBitmap(index, filter, bitMap)
                PartitionFilterBitmapNode(AbstractMatchBitmap.create(bitMap))
            }
            is AndFilter -> {
                // FullBitmap is the identity for and, so an AndFilter with no children matches
                // everything.
                var result: AbstractMatchBitmap = AbstractMatchBitmap.FullBitmap
                val nodes = ArrayList<FilterBitmapNode>(filter.size)
                val children = filter.children
                while (children.hasNext()) {
                    val child = children.next()
                    val childNode = createMatchBitmap(child)
                    nodes.add(childNode)
                    result = result.and(childNode.bitmap)
                }
                val andNode = AndFilterBitmapNode(result)
                andNode.children.addAll(nodes)
                andNode
            }
            is OrFilter -> {
                // EmptyBitmap is the identity for or, but an OrFilter without children is treated
                // as matching everything.
                var result: AbstractMatchBitmap = if (filter.hasChildren) AbstractMatchBitmap.EmptyBitmap else AbstractMatchBitmap.FullBitmap
                val nodes = ArrayList<FilterBitmapNode>(filter.size)
                val children = filter.children
                while (children.hasNext()) {
                    val child = children.next()
                    val childNode = createMatchBitmap(child)
                    nodes.add(childNode)
                    result = result.or(childNode.bitmap)
                }
                val orNode = OrFilterBitmapNode(result)
                orNode.children.addAll(nodes)
                orNode
            }
            else -> throw NotSupportedException("错误的条件:$filter")
        }
    }

    /**
     * 获取维度下标
     */
    private fun getDimensionIndex(dimension: Dimension): Int {
        if (dimension.position >= dimensionMap.size) {
            return -1
        }
        return dimensionMap[dimension.position]
    }

    private fun setBitmap(index: Int, filter: DimensionFilter, bitMap: BitSet) {
        val count = dimensions.count
        // Each other dimension ranges over all its members, while the filtered one takes only the
        // filter's member positions, used as indexes within that dimension.
        for (i in 0 until count) {
            if (i != index) {
                positionBuilder.setRangeValue(i, 0, dimensions[i].members.count - 1)
            }
        }
        if (filter.members.isNotEmpty()) {
            if (filter.members.size == 1) {
                positionBuilder.setFixedValue(index, filter.members.first().position)
            } else {
                val value = IntArray(filter.members.size)
                filter.members.forEachIndexed { i, item -> value[i] = item.position }
                positionBuilder.setArrayValue(index, value)
            }
        }
        val positionItr: IIterator = positionBuilder.build()
        var position = 0
        while (positionItr.next()) {
            position = 0
            for (i in 0 until count) {
                // With place values 12, 4, 1 and a filter fixing index 1 to member 2, positions 8
                // to 11 and 20 to 23 are set.
                position += positionArray[i] * assistArray[i]
            }
            bitMap.set(position)
        }
    }

    // 按各维度基数把位置还原为各维度成员下标
    fun setKey(position: Int, key: IntArray) {
        // key is indexed by Dimension.position, so it must be longer than the highest listed
        // position.
        var temp = position
        for (i in 0 until dimensions.count) {
            // Walks from the first dimension, largest place value, downwards; with 33 and place
            // values 20, 5, 1 it yields 1, then 2, then 3.
            key[dimensions[i].position] = temp / assistArray[i]
            temp -= key[dimensions[i].position] * assistArray[i]
        }
    }
}
