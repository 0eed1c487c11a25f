/*
 * Collects, for one dimension, the aggregation units placed on it and a set of fixed members.
 * check requires at least one unit and then checks each of them.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.models.BitSetFilterMemberCollection
import kd.bos.olapServer.query.models.RoaringBitmapFilterMemberCollection
import kd.bos.olapServer.tools.Res

/**
 * 一个坐标轴：
 *
 */
class Axis(
    val dimension: Dimension//坐标轴所属的维度
) {

    val units: List<MultiDimensionAggUnit>
        get() = _units
    /**
     * Exposed read-only through units.
     */
    private val _units = mutableListOf<MultiDimensionAggUnit>()
    private val _fixedMembers: MutableCollection<Member>

    /**
     * 获取坐标轴上固定的成员
     *
     * @return
     */
    val fixedMembers: Collection<Member>
        get() = _fixedMembers


    init {
        // Dimensions with fewer than 4096 members get a BitSet collection and larger ones a
        // RoaringBitmap collection; both start from the dimension's members.
        _fixedMembers = if (dimension.members.count < 4096)
            BitSetFilterMemberCollection(dimension.members)
        else
            RoaringBitmapFilterMemberCollection(dimension.members)
    }



    fun add(unit: MultiDimensionAggUnit) {
        _units.add(unit)
    }

    fun add(fixedMember: Member) {
        _fixedMembers.add(fixedMember)
    }

    fun check() {
        // An axis with no units is rejected before its units are checked.
        if (_units.isEmpty())
            throw Res.getNotSupportedException(Res.axisException_1)

        for (unit in _units) {
            unit.check()
        }
    }

    override fun toString(): String {
        return "$dimension:$units"
    }
}
