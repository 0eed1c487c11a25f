/*
 * Mirrors a filter tree node by node, giving each node one bitmap per dimension of the members it
 * allows, plus an expanded copy of its filter. A dimension filter sets its members' bits on its
 * own dimension and leaves the other dimensions at the initial bitmap. And-nodes start from the
 * initial bitmap and intersect their children's bitmaps. Or-nodes start from empty bitmaps and
 * take the union of their children's bitmaps. Children are built recursively with the same
 * dimensionCount, so every array lines up by dimension position.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import java.util.BitSet

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.query.match.AbstractMatchBitmap
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.ContainerFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.OrFilter

internal class FilterNode constructor(
    private val cube: Cube,
    dimensionCount: Int,
    sourceFilter: Filter,
    includeDynamicMemberWhenNullFilter: Boolean
) {
    private var _memberItems: Array<AbstractMatchBitmap>
    val expandedFilter: Filter

    init {
        // The initial bitmap is FullBitmap when includeDynamicMemberWhenNullFilter is set and
        // StoredFullBitmap otherwise.
        val initBitmap = if (includeDynamicMemberWhenNullFilter)
            AbstractMatchBitmap.FullBitmap
        else
            AbstractMatchBitmap.StoredFullBitmap

        sourceFilter.run {
            when (sourceFilter) {
                is OrFilter ->{
                    val newContainer = OrFilter() as ContainerFilter // or 可以形成new containerNode
                    // or() reads _memberItems, so the array must be set before the first child is
                    // merged. An or-node with no children falls back to the initial bitmap.
                    if (sourceFilter.hasChildren) {
                        // 取所有or的bitmap的并集，任何一个or所属的dim获取都为空，(包括没有或dim)
                        _memberItems = Array(dimensionCount) { AbstractMatchBitmap.EmptyBitmap }
                        val children = sourceFilter.children
                        while (children.hasNext()){
                            or(newContainer, FilterNode(cube, dimensionCount, children.next(), includeDynamicMemberWhenNullFilter))
                        }
                    } else {
                        _memberItems = Array(dimensionCount) { initBitmap }
                    }
                    expandedFilter = newContainer
                }
                is AndFilter ->{
                    _memberItems = Array(dimensionCount) { initBitmap }
                    val newContainer = AndFilter() as ContainerFilter
                    if (sourceFilter.hasChildren) {
                        val children = sourceFilter.children
                        while (children.hasNext()){
                            and(newContainer, FilterNode(cube, dimensionCount, children.next(), includeDynamicMemberWhenNullFilter))
                        }
                    }
                    expandedFilter = newContainer
                }
                is DimensionFilter ->{
                    _memberItems = Array(dimensionCount) { initBitmap }
                    expandedFilter = expandedDimFilter(sourceFilter)
                    // Must follow the array assignment above, since initMemberItems overwrites one
                    // slot of that array.
                    initMemberItems(sourceFilter)
                }
                else -> throw RuntimeException("Not Support Filter: $this")
            }
        }
    }

    fun getBitmap(dimPosition: Int): AbstractMatchBitmap {
        return _memberItems[dimPosition]
    }
    /**
     * The BitSet size argument is only a capacity hint, and bits are set at member positions. For
     * example, members at positions 2 and 5 give bits {2, 5} on the filter's dimension.
     */
    private fun initMemberItems(filter: DimensionFilter) {
        val bitSet = BitSet(filter.members.size)
        for (member in filter.members) {
            bitSet.set(member.position)
        }
        _memberItems[filter.dimension.position] = AbstractMatchBitmap.create(bitSet)
    }
    /**
     * Keeps every source member. For each dynamic-calc member it also adds every factor of its
     * expanded expression, ahead of the member itself.
     */
    private fun expandedDimFilter(sourceDimFilter: DimensionFilter): DimensionFilter {
        val dimension = sourceDimFilter.dimension
        val expandedDimensionFilter = DimensionFilter(dimension)
        for (member in sourceDimFilter.members) {
            if (member.storageType === MemberStorageTypes.DynamicCalc) {
                for (term in member.expandedExpression.factors) {
                    // dimFilter 为并集关系，所以添加到dimFilter
                    expandedDimensionFilter.members.add(term.factor)
                }
                expandedDimensionFilter.members.add(member)
            } else {
                expandedDimensionFilter.members.add(member)
            }
        }
        return expandedDimensionFilter
    }

    /**
     * Intersects the bitmaps dimension by dimension and adds the child's expanded filter to the
     * new and-container.
     */
    private fun and(newContainer: ContainerFilter, other: FilterNode) {
        val otherItems = other._memberItems
        for (i in _memberItems.indices) {
            _memberItems[i] = _memberItems[i].and(otherItems[i])
        }
        newContainer.add(other.expandedFilter)
    }

    private fun or(newContainer: ContainerFilter, other: FilterNode){
        val otherItems = other._memberItems
        for (i in _memberItems.indices){
            // A StoredFullBitmap paired with a MatchBitmap, in either order, goes through the
            // helper below. All other pairs use the bitmap's own or.
            _memberItems[i] = if (_memberItems[i] is AbstractMatchBitmap.StoredFullBitmap && otherItems[i] is AbstractMatchBitmap.MatchBitmap){
                // 获取所有存储类型的bit为true并和另一个bitmap并集
                or((_memberItems[i] as AbstractMatchBitmap.StoredFullBitmap), otherItems[i] as AbstractMatchBitmap.MatchBitmap, cube.dimensions[i].members)
            }else if (_memberItems[i] is AbstractMatchBitmap.MatchBitmap && otherItems[i] is AbstractMatchBitmap.StoredFullBitmap){
                // 交换位置调用
                or((otherItems[i] as AbstractMatchBitmap.StoredFullBitmap), _memberItems[i] as AbstractMatchBitmap.MatchBitmap, cube.dimensions[i].members)
            }else{
                _memberItems[i].or(otherItems[i])
            }
        }
        newContainer.add(other.expandedFilter)
    }

    /**
     * Returns x unchanged unless some set bit of y is a dynamic-calc member. In that case the
     * result is every stored member plus y: with stored positions 0 and 1 and y = {1, 2}, where 2
     * is dynamic, the result is {0, 1, 2}.
     */
    private fun or(x: AbstractMatchBitmap.StoredFullBitmap, y: AbstractMatchBitmap.MatchBitmap, members: MemberCollection): AbstractMatchBitmap {
        var index = y.nextSetBit(0)
        while (index >= 0) {
            val member = members[index]
            if (member.storageType.isDynamicCalc) {
                return AbstractMatchBitmap.create(createStoredFullBitset(members)).or(y)
            }
            index = y.nextSetBit(index + 1)
        }
        return x
    }
    /**
     * Sets the bit of every member whose storage type reports isStored.
     */
    private fun createStoredFullBitset(members: MemberCollection): BitSet{
        val bitSet = BitSet()
        for (mem in members){
            if (mem.storageType.isStored){
                bitSet.set(mem.position)
            }
        }
        return bitSet
    }
}
