/*
 * Builds and holds a multi-dimension aggregation unit, made of at most one Axis per cube dimension
 * plus optional dimension filters. getMultiAggComputingUnit reads each axis of an aggregation
 * expression and resolves its main dimension. It builds an Axis from the axis's expression items
 * and fixed members. It then adds the axis, turns an axis that has only fixed members into a
 * DimensionFilter, or drops the whole unit. The caller's filterSet holds the filtered dimension
 * names and is updated as axes are read. Callers read the result back per dimension as factor
 * lists or target lists.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.dataSources.AggAxis
import kd.bos.olapServer.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.tools.Res

class MultiDimensionAggComputingUnit(cube: Cube) {
    private val _axes: MutableList<Axis> = ArrayList()
    private var _exFilters: MutableList<DimensionFilter>? = null
    // one flag per dimension position, set once an axis for that dimension has been added
    private val mapArray: BooleanArray = BooleanArray(cube.dimensions.count) { false }

    val exFilters: List<DimensionFilter>?
        get() = this._exFilters
    val axes: List<Axis>
        get() = this._axes

    /**
     * Throws if an axis for the same dimension position is already present; the position indexes
     * mapArray, so it must be below the cube's dimension count.
     */
    fun add(axis: Axis) {
        val dimIndex = axis.dimension.position
        if (this.mapArray[dimIndex]) {
            throw Res.getRuntimeException(Res.multiDimensionAggComputingUnitException_3, axis.dimension.name)
        }
        mapArray[dimIndex] = true
        _axes.add(axis)
    }

    /**
     * Requires at least one axis, then runs each axis's own check.
     */
    fun check() {
        if (_axes.isEmpty()) {
            throw Res.getNotSupportedException(Res.multiDimensionAggComputingUnitException_4)
        }
        for (elem in _axes) {
            elem.check()
        }
    }

    fun getFactors(): Iterator<Pair<Dimension, List<Member>>> {
        return UnitIterator(axes)
    }

    private class UnitIterator(data: List<Axis>) : Iterator<Pair<Dimension, List<Member>>> {
        private val iterator: Iterator<Axis> = data.iterator()
        override fun hasNext(): Boolean {
            return iterator.hasNext()
        }

        /**
         * For each unit, this appends that unit's factor members and then all fixed members, so
         * fixed members repeat once per unit. Units [a,b] and [c] with fixed [f] give [a,b,f,c,f],
         * and an axis with no units gives an empty list.
         */
        override operator fun next(): Pair<Dimension, List<Member>> {
            val axis = iterator.next()
            val members: MutableList<Member> = ArrayList<Member>()
            for (unit in axis.units) {
                for (member in unit.factors) {
                    members.add(member.factor)
                }
                for (member in axis.fixedMembers) {
                    members.add(member)
                }
            }
            return Pair(axis.dimension, members)
        }
    }

    /**
     * Unlike getFactors, this lists each unit's target followed by the fixed members once: units
     * targeting t1 and t2 with fixed [f] give [t1,t2,f].
     */
    fun getTargets(): Iterator<Pair<Dimension, List<Member>>> {
        return axes.map { axis ->
            Pair(axis.dimension, (axis.units.map { it.target } + axis.fixedMembers).toList())
        }.iterator()
    }


    companion object {
        fun getMultiAggComputingUnit(cube: Cube, item: MultiDimensionAggExpression,
                                     cmdMainDim: Dimension?, filterSet: HashSet<String>): MultiDimensionAggComputingUnit {
            val multiAggComputingUnit = MultiDimensionAggComputingUnit(cube)
            val axes: List<AggAxis> = item.axes
            for (aggAxis in axes) {
                val mainDimensionName = aggAxis.mainDimensionName
                // An axis's own main dimension name wins over cmdMainDim; throws if neither gives
                // a dimension.
                val axisMainDim = if (!mainDimensionName.isNullOrEmpty()) cube.dimensions.get(mainDimensionName) else cmdMainDim
                        ?: throw Res.getNotSupportedException(Res.multiDimensionAggComputingUnitException_1)
                val axisDimName = axisMainDim.name
                // A dimension already filtered, by the caller or by an earlier fixed-only axis,
                // cannot also be an aggregation axis.
                if (filterSet.contains(axisDimName)) {
                    throw Res.getRuntimeException(Res.checkScopeAndExpress_1, aggAxis.getExpressionItems().get(0).toString(), axisDimName)
                }

                if (aggAxis.getExpressionItems().isEmpty() && aggAxis.getFixedMembers().isEmpty()) {
                    throw Res.getNotSupportedException(Res.axisException_1)
                }

                val members = axisMainDim.members
                val axis = Axis(axisMainDim)
                for (expressionItem in aggAxis.getExpressionItems()) {
                    val aggUnit = MultiDimensionAggUnit.create(axisMainDim, expressionItem)
                    if (aggUnit != null) {
                        axis.add(aggUnit)
                    }
                }

                for (fixedMemberName in aggAxis.getFixedMembers()) {
                    val fixedMember = members.get(fixedMemberName)
                    // With dynamic calculation on, any fixed member that is not stored is skipped.
                    if (dynamicCalcEnabled && fixedMember.storageType !== MemberStorageTypes.Stored) {
                        // 无动态
                        continue
                    }
                    axis.add(fixedMember)
                }

                // Precedence: an axis with units is added even if it also has fixed members.
                // Otherwise its fixed members become a filter. If both are empty, which happens
                // once dynamic members are dropped, a new empty unit is returned: earlier axes and
                // filters are discarded, but names already added to filterSet stay.
                if (!axis.units.isEmpty()) {
                    multiAggComputingUnit.add(axis)
                } else if (!axis.fixedMembers.isEmpty()) {
                    if (!filterSet.add(axisDimName)) {
                        throw Res.getRuntimeException(Res.multiDimensionAggComputingUnitException_3, axisDimName)
                    }
                    val filter = DimensionFilter(axisMainDim)
                    filter.members.addAll(axis.fixedMembers)
                    val exFilters = multiAggComputingUnit._exFilters
                            ?: ArrayList<DimensionFilter>().also { multiAggComputingUnit._exFilters = it }
                    exFilters.add(filter)
                } else {
                    // 有动态，做空
                    return MultiDimensionAggComputingUnit(cube)
                }
            }
            // Skipping check when only filters exist avoids its empty-axes exception. With neither
            // axes nor filters, for example no axes in item, check throws.
            if (!multiAggComputingUnit.axes.isEmpty() || multiAggComputingUnit._exFilters == null) {
                multiAggComputingUnit.check()
            }
            return multiAggComputingUnit
        }


    }
}
