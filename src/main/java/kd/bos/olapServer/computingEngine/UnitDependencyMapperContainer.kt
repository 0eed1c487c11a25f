/*
 * Registers computing units in order and indexes them so that a row key can be mapped to the
 * factor units that read it, and a target key to the unit that writes it. mapping first runs
 * checkUnit, which rejects units whose filtered target overlaps an earlier target or factor, or
 * whose factors overlap earlier targets. It then sends each unit to one of two stores. A unit goes
 * to the simple store when its target and every factor override exactly one dimension, the same
 * one for all; otherwise it goes to the complex store. Each store builds Mapper objects whose
 * lookups reuse one result list.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.collections.SingleIterator
import kd.bos.olapServer.collections.toReferenceIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.tools.Res

/**
 * When a filter is given, each target is intersected with it before overlap checks, and complex
 * lookups prune results with it.
 */
class UnitDependencyMapperContainer(private val filter:DimensionFilterCollection? = null) {
    private val units: ArrayList<IComputingUnit> = ArrayList()
    private val _complexUnits: ComplexUnitContainer = ComplexUnitContainer(filter)
    private val _simpleUnits: SimpleUnitContainer = SimpleUnitContainer()
    /**
     * Each factor scope already accepted, paired with the sequence number of the unit that owns
     * it, so an error can name that unit.
     */
    private val _factorFilter: MutableList<Pair<IDimensionFilterCollection, Int>> = ArrayList()
    /**
     * One filtered target per accepted unit, appended in the same order as units, so index i here
     * belongs to units[i].
     */
    private val _targetFilter: MutableList<IDimensionFilterCollection> = ArrayList()

    val complexUnits: UnitContainer get() = _complexUnits
    val simpleUnits: UnitContainer get() = _simpleUnits

    /**
     * checkUnit must run before units.add, because it records the new unit's factors under
     * units.size, which is the sequence this unit is about to get.
     */
    fun mapping(unit: IComputingUnit) {
        checkUnit(unit)
        // The sequence equals the unit's later index in units, so indexOf and get agree with the
        // FactorUnit sequence.
        val unitSequence = units.size
        val dimensionIndex = isSimpleUnit(unit)
        if (dimensionIndex >= 0) {
            _simpleUnits.mapping(unit, unitSequence, dimensionIndex)
        } else {
            _complexUnits.mapping(unit, unitSequence)
        }
        units.add(unit)
    }

    // Rejects a unit whose target overlaps an earlier target or factor, or whose factors overlap earlier targets.
    private fun checkUnit(unit: IComputingUnit) {
        val target = unit.target
        // With no filter, or an empty one, the raw target is used; otherwise only the part inside
        // the filter counts for conflicts.
        val curRealTarget =
            if (filter == null || filter.isEmpty()) target
            else filter and target
        for(i in 0.._targetFilter.size - 1){
            val addedTarget = _targetFilter[i]
            if(!(addedTarget and curRealTarget).isEmptyScope())
                throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_2, unit, units[i])
        }
        for(i in 0.._factorFilter.size - 1){
            val addedFactor = _factorFilter[i].first
            if(!(addedFactor and curRealTarget).isEmptyScope())
                throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_1,
                unit, units[_factorFilter[i].second], addedFactor)
        }

        // A factor may overlap its own target only when it is exactly that target and the unit is
        // an ExpressionComputingUnit; any partial self-overlap is rejected.
        for (factor in unit.factors) {
            val data = factor.data
            if (!(curRealTarget and data).isEmptyScope()) {
                if(data != target) {
                    throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_4, unit, data)
                }
                if(unit !is ExpressionComputingUnit){
                    throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_5, unit)
                }
            }
            // A factor that reads a scope an earlier unit writes is rejected, which keeps a factor
            // from reading a scope already written by an earlier unit.
            for(i in 0.._targetFilter.size - 1){
                val addedTarget = _targetFilter[i]
                if(!(addedTarget and data).isEmptyScope())
                    throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_1,
                        units[i], unit, data)
            }
            _factorFilter.add(Pair(data, units.size))
        }
        _targetFilter.add(curRealTarget)
    }

    /**
     * Returns the single overridden dimension index, or -1 for a complex unit. Example: a target
     * overriding only dimension 2 with factors that also override only dimension 2 gives 2; a
     * factor overriding dimension 3 instead gives -1.
     */
    private fun isSimpleUnit(unit: IComputingUnit): Int {
        val target = unit.target
        if (target.overrideCount != 1) return -1
        var dimensionIndex = -1
        for (i in 0..target.count - 1) {
            // A non-negative value marks an overridden dimension; negative positions are not
            // overridden.
            if (target.get(i) >= 0) {
                dimensionIndex = i
                break
            }
        }
        // overrideCount is 1 here, so some position must be non-negative.
        require(dimensionIndex >= 0)
        for (factor in unit.factors) {
            if (factor.data.overrideCount != 1) return -1
            if (factor.data.get(dimensionIndex) < 0) return -1
        }
        return dimensionIndex
    }

    val count: Int
        get() = units.size

    operator fun get(index: Int): IComputingUnit = units[index]

    fun indexOf(unit: IComputingUnit): Int{
        return units.indexOf(unit)
    }

    /**
     * Two-level index: the set of overridden dimensions, then the member indexes at those
     * dimensions, then every FactorUnit registered under that exact key.
     */
    private class ComplexUnitCollection : HashMap<OverrideDimensionGroup, HashMap<IntArrayKey, Array<FactorUnit>>>() {
        fun getOrCreateMap(dIndexes: OverrideDimensionGroup): HashMap<IntArrayKey, Array<FactorUnit>> {
            var map = this[dIndexes]
            if (map == null) {
                map = HashMap()
                this[dIndexes] = map
            }
            return map
        }

        fun addToList(mIndexes: IntArrayKey, map: HashMap<IntArrayKey, Array<FactorUnit>>, newItem: FactorUnit) {
            val value = map[mIndexes]
            if (value == null) {
                map[mIndexes] = arrayOf(newItem)
            } else {
                // Appending builds a new array each time; the map then holds the enlarged copy.
                map[mIndexes] = value + newItem
            }
        }
    }

    private class ComplexUnitContainer(private val filter: DimensionFilterCollection?) : UnitContainer() {
        private val _factorMaps =
            ComplexUnitCollection()
        private val _targetMaps =
            ComplexUnitCollection()

        /**
         * Each factor is filed under its own group of overridden dimensions, and the target is
         * filed separately so that findUnitByTarget can locate the producing unit.
         */
        fun mapping(unit: IComputingUnit, unitSequence: Int) {
            for (factor in unit.factors) {
                val data = factor.data
                val dimensionIndexKey = data.createOverrideDimensionGroup()
                val map1 = _factorMaps.getOrCreateMap(dimensionIndexKey)
                val mIndexes = IntArrayKey.create(data, dimensionIndexKey)
                val newItem = FactorUnit(factor, unit, unitSequence)
                _factorMaps.addToList(mIndexes, map1, newItem)
            }
            val target = unit.target
            val dimensionIndexKey = target.createOverrideDimensionGroup()
            val map2 = _targetMaps.getOrCreateMap(dimensionIndexKey)
            val mIndexes = IntArrayKey.create(target, dimensionIndexKey)
            // The target is wrapped as a FactorUnit so target entries share the factor index's
            // structure.
            val newItem = FactorUnit(Factor(target, 0), unit, unitSequence)
            _targetMaps.addToList(mIndexes, map2, newItem)
            super.mapping(unit)
        }

        override fun createMapper(): Mapper = ComplexMapper()

        private inner class ComplexMapper : Mapper() {
            // One key object is reused for every lookup. Its array is sized from the first row
            // key's count, so later keys are assumed to have no more dimensions.
            private var overrideKeyCache: IntArrayKey? = null

            private fun getIntArrayKey(rowKey: IDimensionKeys): IntArrayKey {
                var mIndexes = overrideKeyCache
                if (mIndexes == null) {
                    val mArray = IntArray(rowKey.count)
                    mIndexes = IntArrayKey(mArray, rowKey.count)
                    overrideKeyCache = mIndexes
                }
                return mIndexes
            }

            // For each registered dimension group, the row's members at those dimensions are
            // copied into the reused key, matching how the group's keys were built in mapping.
            // Every matching group adds its units to the result.
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                val mIndexes = getIntArrayKey(rowKey)
                val mArray = mIndexes.data
                resetResult()
                var findCount = 0
                for ((key, values) in _factorMaps.entries) {
                    // Setting count limits the key to this group's number of overridden dimensions
                    // before the array is refilled.
                    mIndexes.count = key.overrideCount
                    val dimensionIndexes = key.overrideDimensionIndexes
                    for ((i, dimensionIndex) in dimensionIndexes.withIndex()) {
                        mArray[i] = rowKey.get(dimensionIndex)
                    }
                    val factorUnitList = values[mIndexes]
                    if (factorUnitList != null) {
                        addAll(factorUnitList)
                        findCount++
                    }
                }
                val result = resultAsList
                // Pruning runs only when more than one group matched; a single match is returned
                // unchanged.
                if(findCount > 1) {
                    fixResult(rowKey, result)
                }
                return result.toReferenceIterator()
            }

            // Drops units that do not override a filtered dimension when the row's member lies outside that filter.
            private fun fixResult(rowKey: IDimensionKeys, result: MutableList<FactorUnit>) {
                if (filter == null)
                    return
                // For each filtered dimension, units that override it are kept. The row's member
                // is then tested once, at the first unit that does not override it. If the member
                // is inside the filter, the loop breaks and the remaining units stay. If not, that
                // unit and every later one that does not override the dimension are removed.
                for(dimPos in 0..rowKey.count - 1){
                    val dimFilter = filter.getByDimensionPosition(dimPos)
                    if(dimFilter != null){
                        val factorUnits = result.iterator()
                        while(factorUnits.hasNext()){
                            val fu = factorUnits.next()
                            if(fu.factor.data[dimPos] >= 0) continue
                            val member = dimFilter.dimension.members[rowKey.get(dimPos)]
                            if(dimFilter.members.contains(member)) break
                            factorUnits.remove()
                        }
                    }
                }
            }

            // Returns the first non-empty match over the groups, in the map's iteration order, and
            // throws when no group holds the target.
            override fun findUnitByTarget(target: IDimensionKeys): FactorUnit {
                val mIndexes = getIntArrayKey(target)
                val mArray = mIndexes.data
                for ((key, values) in _targetMaps.entries) {
                    mIndexes.count = key.overrideCount
                    val dimensionIndexes = key.overrideDimensionIndexes
                    for ((i, dimensionIndex) in dimensionIndexes.withIndex()) {
                        mArray[i] = target.get(dimensionIndex)
                    }
                    val factorUnitList = values[mIndexes]
                    if (factorUnitList != null && factorUnitList.isNotEmpty()) {
                        return factorUnitList[0]
                    }
                }
                throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_3,target)
            }
        }
    }

    /**
     * Each entry pairs a dimension index with a list indexed by member index; a null slot means no
     * unit uses that member.
     */
    private class SimpleUnitCollection : ArrayList<Pair<Int, MutableList<MutableList<FactorUnit>?>>>(){
        fun getOrCreateDimensionList(dimensionIndex: Int): MutableList<MutableList<FactorUnit>?> {
            // Returns the existing list for the dimension. Otherwise it inserts a new empty pair
            // at the index where the scan stopped, which is 0 when the collection is empty.
            var insertIndex = 0
            for (i in 0..size - 1) {
                insertIndex = i
                val item = this[i]
                if (item.first == dimensionIndex) {
                    return item.second
                }
                if (item.first > dimensionIndex) {
                    break
                }
            }
            val newItem = Pair(dimensionIndex,ArrayList<MutableList<FactorUnit>?>())
            add(insertIndex, newItem)
            return newItem.second
        }

        // Pads the list with nulls up to memberIndex before creating the member's list.
        fun getOrCreateMemberList(
            source: MutableList<MutableList<FactorUnit>?>,
            memberIndex: Int
        ): MutableList<FactorUnit> {
            if (memberIndex >= source.size) {
                var i = source.size
                // Example: size 2 and memberIndex 4 adds nulls at 2, 3 and 4, giving size 5, so
                // source[memberIndex] is then valid.
                if (i <= memberIndex) do {
                    source.add(null)
                } while (i++ != memberIndex)
            }
            var result = source[memberIndex]
            if (result == null) {
                result = ArrayList<FactorUnit>()
                source[memberIndex] = result
            }
            return result
        }
    }

    private class SimpleUnitContainer : UnitContainer() {
        private val _factorMaps =
            SimpleUnitCollection()
        private val _targetMaps =
            SimpleUnitCollection()

        /**
         * The very simple mapper copies the lists into an array when it is created. Units mapped
         * afterwards are seen by a SimpleMapper, which reads the live lists, but not by that copy.
         */
        override fun createMapper(): Mapper {
            return tryGetVerySimpleMapper() ?: SimpleMapper()
        }

        fun mapping(unit: IComputingUnit, unitSequence: Int, dimensionIndex:Int) {
            val factorMap = _factorMaps.getOrCreateDimensionList(dimensionIndex)
            for (factor in unit.factors) {
                val data = factor.data
                // These checks repeat the conditions isSimpleUnit already confirmed for this
                // dimension.
                require(data.overrideCount == 1)
                val memberIndex = data.get(dimensionIndex)
                require(memberIndex >= 0)
                val factorUnitList = _factorMaps.getOrCreateMemberList(factorMap, memberIndex)
                val newItem = FactorUnit(factor, unit, unitSequence)
                factorUnitList.add(newItem)
            }

            val target = unit.target
            require(target.overrideCount == 1)
            val targetIndex = target.get(dimensionIndex)
            require(targetIndex >= 0)
            val targetMap = _targetMaps.getOrCreateDimensionList(dimensionIndex)
            val targetList = _targetMaps.getOrCreateMemberList(targetMap, targetIndex)
            targetList.add(FactorUnit(Factor(target, 0), unit, unitSequence))
            super.mapping(unit)
        }

        private abstract inner class AbstractSimpleMapper : Mapper(){
            override fun findUnitByTarget(target: IDimensionKeys): FactorUnit {
                // A member index at or beyond a dimension's list size means nothing was registered
                // for it, so that dimension is skipped rather than indexed out of range.
                for((dimensionIndex, map) in _targetMaps){
                    val memberIndex = target[dimensionIndex]
                    val factorUnitList = if(memberIndex < map.size) map[memberIndex] else null
                    if(factorUnitList != null && factorUnitList.isNotEmpty()){
                        return factorUnitList[0]
                    }
                }
                throw Res.getRuntimeException(Res.UnitDependencyMapperContainerException_3,target)
            }
        }

        private inner class SimpleMapper : AbstractSimpleMapper() {
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                resetResult()
                // Collects, for every mapped dimension, the units registered for the row's member
                // there; results from different dimensions are concatenated.
                for((dimensionIndex, map) in _factorMaps){
                    val memberIndex = rowKey[dimensionIndex]
                    val factorUnitList = if(memberIndex < map.size) map[memberIndex] else null
                    if(factorUnitList != null){
                        addAll(factorUnitList)
                    }
                }
                return result
            }
        }

        private inner class VerySimpleMapper(private val dimensionIndex:Int,
                                             private val map:Array<FactorUnit?>)
            : AbstractSimpleMapper(){
            /**
             * A hit returns just that one unit without touching the shared list.
             */
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                val memberIndex = rowKey[dimensionIndex]
                val factorUnitList = if(memberIndex < map.size) map[memberIndex] else null
                if(factorUnitList != null){
                    return SingleIterator(factorUnitList)
                }
                // This mapper never fills the shared list, so on a miss it returns that list,
                // which has been cleared only by reset calls and is otherwise empty.
                return result
            }

        }

        // Usable only when a single dimension is mapped and every member has at most one unit.
        private fun tryGetVerySimpleMapper(): VerySimpleMapper? {
            if(_factorMaps.size == 1){
                val (dimensionIndex,list) = _factorMaps[0]
                if(list.all { it == null || it.size <= 1 }){
                    // Each slot becomes the member's only unit, or null when no unit uses the
                    // member.
                    val map = Array(list.size){ i ->
                        val item = list[i]
                        if(item == null || item.size == 0) null
                        else item[0]
                    }
                    return VerySimpleMapper(dimensionIndex, map)
                }
            }
            return null
        }

    }

    /**
     * Keeps the units of one store in mapping order for iteration and indexed access; subclasses
     * index a unit first and then call this mapping.
     */
    abstract class UnitContainer : Iterable<IComputingUnit> {
        private val units: ArrayList<IComputingUnit> = ArrayList()

        protected open fun mapping(unit: IComputingUnit) {
            units.add(unit)
        }

        abstract fun createMapper(): Mapper

        override fun iterator() = units.iterator()

        val count: Int
            get() = units.size

        operator fun get(index: Int): IComputingUnit = units[index]
    }

    abstract class Mapper {
        /**
         * Each lookup clears and refills this same list instead of allocating a new one.
         */
        private var resultCache: ArrayList<FactorUnit> = ArrayList()
        protected fun resetResult() {
            resultCache.clear()
        }

        /**
         * A one-element input is added directly; larger inputs are appended in their existing
         * order.
         */
        protected fun addAll(items: Array<FactorUnit>) {
            if (items.size == 1)
                resultCache.add(items[0])
            else
                resultCache.addAll(items)
        }

        protected fun addAll(items: List<FactorUnit>) {
            if (items.size == 1)
                resultCache.add(items[0])
            else
                resultCache.addAll(items)
        }

        protected val resultAsList: MutableList<FactorUnit>
            get() = resultCache

        /**
         * Wraps the shared list in a reference iterator each time it is read.
         */
        protected val result: IReferenceIterator<FactorUnit>
            get() = resultCache.toReferenceIterator()

        abstract fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit>

        abstract fun findUnitByTarget(target: IDimensionKeys): FactorUnit
    }
}
