/*
 * Turns a cube and an optional query filter into per-dimension inputs for dynamic calculation.
 * Each dimension's selected members come from a FilterNode bitmap, or from a full bitmap when
 * there is no filter. Stored members go onto an Axis as themselves and dynamic-calc members as
 * their expanded expressions. Axes holding a dynamic-calc member are added to dynamicCalcUnit. A
 * serializer builder marks each dimension as fixed or varying, and this feeds the key equality
 * comparer.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.query.match.AbstractMatchBitmap
import kd.bos.olapServer.query.models.Filter

class ExpandedDimensionFilter constructor(
    cube: Cube,
    sourceFilter: Filter?,
    includeDynamicMemberWhenNullFilter: Boolean = false
){
    private val dimensionCount: Int = cube.dimensions.count
    val expandedFilter: Filter?
    var containDynamicCalc = false
        private set
    val dynamicCalcUnit: MultiDimensionAggComputingUnit
    val equalityComparer: IEqualityComparer<IDimensionKeys>

    init {
        // Gives the bitmap for a dimension position. With no filter, every dimension gets the same
        // full bitmap, and its kind depends on includeDynamicMemberWhenNullFilter.
        val getBitmapFun: (Int) -> AbstractMatchBitmap
        if (sourceFilter == null){
            expandedFilter = null
            getBitmapFun = if (includeDynamicMemberWhenNullFilter) {
                {
                    AbstractMatchBitmap.StoredFullBitmap
                }
            }else{
                {
                    AbstractMatchBitmap.FullBitmap
                }
            }
        }else {
            val expandedNode = FilterNode(
                cube, dimensionCount, sourceFilter, includeDynamicMemberWhenNullFilter
            )
            expandedFilter = expandedNode.expandedFilter
            getBitmapFun = {
                expandedNode.getBitmap(it)
            }
        }
        var unit = MultiDimensionAggComputingUnit(cube)
        val serBuilder = ZipIntArraySerializerBuilder()
        val dimensionIndexes = ArrayList<Int>()
        for (i in 0 until dimensionCount) {
            var hasDynamicCalcMember = false
            val dimension = cube.dimensions[i]
            val axis = Axis(dimension)
            val bitmap = getBitmapFun(i)
            // true：包含所有成员，如果没有动态成员，axis中还是空
            //      当有极端情况：筛选器中有 全包含的outerFilter和其他任意dimFilter
            // false：部分包含，至少有一个动态成员，axis会添加成员
            val isFullBitmap = bitmap.run { this is AbstractMatchBitmap.FullBitmap || this == AbstractMatchBitmap.StoredFullBitmap }
            // A full bitmap fills the axis only when includeDynamicMemberWhenNullFilter is set.
            // Otherwise the axis stays empty and the dimension later falls into the varying
            // branch.
            if (isFullBitmap) {
                if (includeDynamicMemberWhenNullFilter){
                    for (member in dimension.members) {
                        // The call sits left of || so it runs for every member, even after a
                        // dynamic one has been found.
                        hasDynamicCalcMember = addMemberToAxis(member, axis) || hasDynamicCalcMember
                    }
                }
            } else if (bitmap is AbstractMatchBitmap.EmptyBitmap) {
                // An empty selection on any dimension replaces the unit with one that holds no
                // axes and stops the loop, so later dimensions are not added to the serializer
                // builder.
                unit = MultiDimensionAggComputingUnit(cube)
                break
            } else {
                val members = dimension.members
                var index = bitmap.nextSetBit(0)
                while (index >= 0) {
                    hasDynamicCalcMember = addMemberToAxis(members[index], axis) || hasDynamicCalcMember
                    index = bitmap.nextSetBit(index + 1)
                }
            }
            val singleFixed = onlyOneFixedMember(axis.fixedMembers)
            // A dimension is fixed when it reduces to a single target: exactly one unit and no
            // fixed members, or no units and exactly one fixed member. Otherwise its position is
            // recorded as varying.
            if (axis.fixedMembers.isEmpty() && axis.units.size == 1) {
                serBuilder.addFixedMember(axis.units[0].target)
            } else if (axis.units.isEmpty() && singleFixed != null) {
                serBuilder.addFixedMember(singleFixed)
            } else {
                dimensionIndexes.add(dimension.position)
                serBuilder.add(dimension)
            }
            if (hasDynamicCalcMember) {
                unit.add(axis)
                containDynamicCalc = true
            }
        }
        dynamicCalcUnit = unit
        equalityComparer = TargetKeyEqualityComparer.createTargetKeyEqualityComparer(dimensionCount, serBuilder, dimensionIndexes)
    }
    override fun toString(): String {
        // Yields the text null when there was no source filter.
        return expandedFilter.toString()
    }
    /**
     * Returns the only element of a one-element collection, else null; for example {a} gives a,
     * while {} or {a, b} give null.
     */
    private fun onlyOneFixedMember(fixedMembers: Collection<Member>): Member? {
        if (fixedMembers.isEmpty())
            return null
        val itr = fixedMembers.iterator()
        if (itr.hasNext()) {
            val first = itr.next()
            if (!itr.hasNext())
                return first
        }
        return null
    }
    /**
     * Returns true only for dynamic-calc members, which go onto the axis as their expanded
     * expression instead of as themselves.
     */
    private fun addMemberToAxis(member: Member, axis: Axis): Boolean {
        return if (member.storageType === MemberStorageTypes.DynamicCalc) {
            axis.add(member.expandedExpression)
            true
        } else {
            axis.add(member)
            false
        }
    }
}
