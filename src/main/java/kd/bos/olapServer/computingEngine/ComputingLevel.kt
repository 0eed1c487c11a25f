/*
 * Groups the computing units that run at one stage under a dimension filter, and links to other
 * levels that must run first. Dependencies stay acyclic because addDependency rejects any edge
 * that would close a loop, and levelNumber is one more than the deepest dependency. Plain units
 * and multi-dimension aggregation units are kept in separate lists. check requires unique plain
 * targets, and it requires that aggregation targets are neither repeated nor used as factors or
 * fixed members. The last two methods size the output space of the aggregation units by crossing
 * target counts, filter members and whole remaining dimensions.
 */
package kd.bos.olapServer.computingEngine

import java.math.BigInteger
import java.util.BitSet
import kd.bos.olapServer.collections.ILongConverter
import kd.bos.olapServer.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.memoryMappedFiles.LongConverter
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.tools.Res

class ComputingLevel(val filter: DimensionFilterCollection = DimensionFilterCollection(),
                     val includeDynamicMemberWhenNullFilter: Boolean = false) {
    constructor(cube: Cube, cmd: ComputingCommandInfo) : this(
            DimensionFilterCollection.from(cube.dimensions, cmd.filter),
            cmd.includeDynamicMemberWhenNullFilter)

    private var _dependencies: MutableList<ComputingLevel>? = null
    val dependencies: List<ComputingLevel>
        get() {
            // Until the first addDependency the backing list stays null, and a new empty list is
            // returned on each access.
            return if (_dependencies == null) ArrayList() else _dependencies!!

        }

    fun addDependency(level: ComputingLevel) {
        // Rejects the edge if this level is reachable from level, or is level itself, because
        // adding it would close a cycle.
        if (find(this, level))
            throw RuntimeException("todo 循环的依赖")
        if (_dependencies == null) {
            _dependencies = ArrayList()
        }
        _dependencies!!.add(level)
    }

    /**
     * Depth-first identity search through source's dependencies; with no visited set, a shared
     * sub-dependency is walked once per path that reaches it.
     */
    private fun find(target: ComputingLevel, source: ComputingLevel): Boolean {
        if (target === source)
            return true
        if (source._dependencies != null) {
            for (item in source._dependencies!!) {
                if (find(target, item))
                    return true
            }
        }
        return false
    }

    val levelNumberIsZero: Boolean get() = _dependencies == null || _dependencies!!.size == 0
    /**
     * Recomputed recursively on every access: a level depending on one level of number 0 and one
     * of number 2 gets 3.
     */
    val levelNumber: Int
        get() {
            if (_dependencies == null || _dependencies!!.size == 0)
                return 0
            var max = 0
            _dependencies!!.forEach {
                val itemLevelNumer = it.levelNumber
                if (itemLevelNumer > max)
                    max = itemLevelNumer
            }
            return max + 1
        }

    /**
     * Plain units, reached through count and get; check requires their targets to be unique.
     */
    private val units = ArrayList<IComputingUnit>()
    private val _multiAggUnits = ArrayList<MultiDimensionAggComputingUnit>()
    val multiAggUnits: List<MultiDimensionAggComputingUnit>
        get() = _multiAggUnits

    fun add(unit: MultiDimensionAggComputingUnit) {
        _multiAggUnits.add(unit)
    }

    val count: Int get() = units.size

    operator fun get(index: Int): IComputingUnit {
        return units[index]
    }

    fun add(unit: IComputingUnit) {
        units.add(unit)
    }

    /**
     * Only plain units are mapped, in insertion order; aggregation units are not passed to the
     * container.
     */
    fun createDependencyMapperContainer(): UnitDependencyMapperContainer {
        val dependencies = UnitDependencyMapperContainer(filter)
        units.forEach { dependencies.mapping(it) }
        return dependencies
    }

    fun check() {
        //检查不能出现冲突
        val targetMembers = hashSetOf<OverrideData>()
        for (i in 0 until count) {
            val unit = this[i]
            if (targetMembers.contains(unit.target))
                throw Res.getRuntimeException(Res.ComputingLevelException_1, unit)
            targetMembers.add(unit.target)
        }

        checkMultiDimensionAgg()
    }

    private fun checkMultiDimensionAgg() {
        if (_multiAggUnits.size > 0) {
            // One BitSet per dimension position, grown on demand; a set bit marks a member already
            // targeted by some aggregation axis.
            var targetMembers = Array<BitSet?>(0) { null }
            //检查目标重复
            for (multiAggUnit in _multiAggUnits) {
                for (axis in multiAggUnit.axes) {
                    val dimPos = axis.dimension.position
                    if (dimPos >= targetMembers.size) {
                        // copyOf pads the new slots with null, so they are created lazily below.
                        targetMembers = targetMembers.copyOf(dimPos + 1)
                    }
                    val bits = targetMembers[dimPos] ?: kotlin.run {
                        BitSet(axis.dimension.members.count).also { targetMembers[dimPos] = it }
                    }
                    for (unit in axis.units) {
                        if (bits.get(unit.target.position)) {
                            throw Res.getNotSupportedException(Res.ComputingLevelException_2, unit.target.name)
                        }
                        bits.set(unit.target.position, true)
                    }
                }
            }
            //检查目标有没有在因子中存在
            for (multiAggUnit in _multiAggUnits) {
                for (axis in multiAggUnit.axes) {
                    val dimPos = axis.dimension.position
                    if (dimPos >= targetMembers.size || targetMembers[dimPos] == null)
                        continue
                    val bits = targetMembers[dimPos]
                    for (unit in axis.units) {
                        for (factor in unit.factors) {
                            if (bits!!.get(factor.factor.position)) {
                                throw Res.getNotSupportedException(Res.ComputingLevelException_3, axis.dimension.name, factor.factor.name)
                            }
                        }
                    }
                    for (member in axis.fixedMembers) {
                        if (bits!!.get(member.position)) {
                            throw Res.getNotSupportedException(Res.ComputingLevelException_4, axis.dimension.name, member.name)
                        }
                    }
                }
            }
        }
    }

    val allUnit: List<IComputingUnit>
        get() {
            return units
        }

    fun isMultiAggUnitsSmallTargetMode(cube: Cube): Int? {
        // Returns the cell count of the target space as an Int while it stays at or below 65535,
        // otherwise null; BigInteger keeps the products from overflowing.
        val threshold: BigInteger = BigInteger.valueOf(65535)
        var targetCrossJoin: BigInteger = BigInteger.ONE
        val targetDimensionMap = LinkedHashMap<String, Int>()
        for (unitIndex in 0 until multiAggUnits.size) {
            val axes: List<Axis> = multiAggUnits[unitIndex].axes
            for (axisIndex in axes.indices) {
                val axis: Axis = axes[axisIndex]
                val dimName: String = axis.dimension.name
                val currentCount = targetDimensionMap[dimName] ?: 0
                // Counts add up across units: two axes on the same dimension, each with 3 units
                // and 1 fixed member, give 8.
                targetDimensionMap[dimName] = currentCount + axis.units.size + axis.fixedMembers.size

            }

        }
        // Example: target counts 8 and 10 give 80, a 50-member filter makes 4000, and a remaining
        // 20-member dimension gives 80000, above 65535, so null.
        for (element: Int in targetDimensionMap.values) {
            targetCrossJoin = targetCrossJoin.multiply(BigInteger.valueOf(element.toLong()))
            if (targetCrossJoin > threshold)
                return null
        }
        for (filter in filter) {
            val name: String = filter.dimension.name
            // A filtered dimension must not also be a target dimension; otherwise require throws
            // IllegalArgumentException.
            require(targetDimensionMap[name] == null)
            targetDimensionMap[name] = filter.members.size
            targetCrossJoin = targetCrossJoin.multiply(BigInteger.valueOf(filter.members.size.toLong()))
            if (targetCrossJoin > threshold)
                return null
        }
        // Dimensions that are neither targeted nor filtered add all of their members.
        for (dimIndex in 0 until cube.dimensions.count) {
            val dim: Dimension = cube.dimensions[dimIndex]
            if (targetDimensionMap[dim.name] == null) {
                targetCrossJoin = targetCrossJoin.multiply(BigInteger.valueOf(dim.members.count.toLong()))
                if (targetCrossJoin > threshold)
                    return null
            }
        }
        return if (targetCrossJoin > threshold) null else targetCrossJoin.toInt()
    }

    /**
     * Collects members per dimension in the same order of precedence as
     * isMultiAggUnitsSmallTargetMode, then wraps their positions in a LongConverter.
     */
    fun getLongConverter(cube: Cube): ILongConverter<IntArray>? {
        val dimInfo: Array<DimensionFilter> = Array<DimensionFilter>(cube.dimensions.count,
                { index -> DimensionFilter(cube.dimensions[index]) })
        for (unitIndex in 0 until multiAggUnits.size) {
            val axes: List<Axis> = multiAggUnits[unitIndex].axes
            for (axis in axes) {
                val dim: Dimension = axis.dimension
                val members: MutableCollection<Member> = dimInfo[dim.position].members
                for (unit in axis.units) {
                    members.add(unit.target)
                }
                for (member in axis.fixedMembers) {
                    members.add(member)
                }
            }
        }
        // Filter members go into the same slot as any targets; unlike
        // isMultiAggUnitsSmallTargetMode, overlap between the two is not rejected here.
        for (filter in filter) {
            val dim: Dimension = filter.dimension
            val members: MutableCollection<Member> = dimInfo[dim.position].members
            members.addAll(filter.members)
        }
        for (dimIndex in 0 until cube.dimensions.count) {
            val dim: Dimension = cube.dimensions[dimIndex]
            val members: MutableCollection<Member> = dimInfo[dim.position].members
            // An empty slot means the dimension was neither targeted nor filtered, so every member
            // is used.
            if (members.isEmpty()) {
                members.addAll(dim.members)
            }
        }
        val lists: Array<MutableList<Int>> = Array<MutableList<Int>>(dimInfo.size,
                { i: Int -> dimInfo[i].members.map { it.position }.toMutableList() })
        val longConverter = LongConverter(lists)
        // Null when the converter's maxValue is not below Long.MAX_VALUE.
        return if (longConverter.maxValue < BigInteger.valueOf(Long.MAX_VALUE))
            longConverter
        else null
    }
}
