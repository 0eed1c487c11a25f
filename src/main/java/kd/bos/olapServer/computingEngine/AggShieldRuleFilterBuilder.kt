/*
 * Records, for each dimension of a cube, which members a computation writes as aggregated
 * (non-stored) members, whether it also touches stored members, and whether any touched member
 * carries an aggregate shield rule. The scanFor* entry points walk computing units, filters or a
 * single fixed member and pass each member to that dimension's ScanData. The storedFilter and
 * aggShieldRuleMasker properties then turn that data into a StoredFilter and an
 * AggShieldRuleMasker. Both results are built on first read and cached for good, so every scan has
 * to finish before either property is read; later scans leave the cached results unchanged.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.INumberSetFilter
import kd.bos.olapServer.collections.MutableBitSet
import kd.bos.olapServer.collections.NumberSetFilter
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.models.ContainerFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter

class AggShieldRuleFilterBuilder(cube: Cube) {
    private val dimensions = cube.dimensions
    /**
     * One ScanData per dimension, indexed by dimension position; every lookup below uses
     * dimension.position as the index.
     */
    private val _data = Array(dimensions.count) { ScanData(dimensions[it]) }
    /**
     * These three caches are filled on the first read of storedFilter,
     * hasSomeAggShieldRuleDimensions and aggShieldRuleMasker, and they are never cleared.
     */
    private var _storedFilter: StoredFilter? = null
    private var _hasSomeAggShieldRuleDimensions: IntArray? = null
    private var _masker: AggShieldRuleMasker? = null

    /**
     * Per-dimension scan state: whether a scan marked the dimension, the positions of aggregated
     * members seen, whether any stored member was seen, and whether any member seen has a shield
     * rule.
     */
    private class ScanData constructor(val dimension: Dimension) {
        private var _hasScanned = false
        private var _aggMembers: NumberSetFilter? = null
        private var _hasStoredMember = false
        private var _hasAggShieldRule = false

        /**
         * Reading this property creates the set, with a capacity of 1024, if it does not exist
         * yet. Checks that must not allocate read _aggMembers instead.
         */
        private val aggMembers: NumberSetFilter
            get() {
                val aggMembers = _aggMembers
                if (aggMembers == null) {
                    val aggMembers = NumberSetFilter(1024)
                    _aggMembers = aggMembers
                    return aggMembers
                }
                return aggMembers
            }

        /**
         * dont care range/collection
         */
        fun scanAggMembers(isDynamicCalc: Boolean, members: Iterable<Member>) {
            // A dynamic-calc scan records aggregated members but does not mark the dimension as
            // scanned. tryCreateIsAggMemberFilter can therefore still fall back to the dimension's
            // calculated-member filter.
            if (!isDynamicCalc) {
                this._hasScanned = true
            }
            val aggMembers = this.aggMembers
            members.forEach { aggMembers.add(it.position) }

            scanAggShieldRule(members)
        }

        private fun scanAggShieldRule(members: Iterable<Member>) {
            // The loop is skipped when dynamic calc is off, the flag is already set, or the
            // dimension has no shield rule at all. It stops at the first member that has a masker.
            if (dynamicCalcEnabled && !_hasAggShieldRule && dimension.getHasAnyAggShieldRule()) {
                var hasAggShieldRule = false
                for (m in members) {
                    if (m.aggShieldRuleMasker != null) {
                        hasAggShieldRule = true
                        break
                    }
                }
                if (hasAggShieldRule) _hasAggShieldRule = true
            }
        }

        private fun scanAggShieldRule(member: Member) {
            if (dynamicCalcEnabled && !_hasAggShieldRule && member.aggShieldRuleMasker != null) {
                _hasAggShieldRule = true
            }
        }

        fun scanStoredMembers(members: Iterable<Member>) {
            if (!_hasStoredMember) {
                // This only tests whether the iterable is non-empty and does not mark the
                // dimension as scanned.
                if (members.iterator().hasNext()) { // dont care range/collection
                    _hasStoredMember = true
                }
            }
            scanAggShieldRule(members)
        }

        /**
         * A member already recorded as aggregated is skipped, so it is never also counted as
         * stored. Any other member marks the dimension as scanned. When dynamic calc is disabled,
         * every member counts as stored.
         */
        fun scanMember(member: Member) {
            _aggMembers?.let {
                if (it.get(member.position)) {
                    return
                }
            }

            _hasScanned = true
            if (dynamicCalcEnabled && !member.storageType.isStored) {
                scanAggMember(member)
            } else {
                scanStoredMember(member)
            }
        }

        private fun scanAggMember(member: Member) {
            aggMembers.add(member.position)

            scanAggShieldRule(member)
        }

        private fun scanStoredMember(member: Member) {
            _hasStoredMember = true
            scanAggShieldRule(member)
        }

        /**
         * Returns (every scanned member is aggregated, filter for aggregated members). For
         * example, aggregated {3,7} with no stored member gives (true, null), and the same set
         * after a stored member gives (false, whitelist of {3,7}). A scanned dimension with no
         * aggregated members gives (false, null). An unscanned dimension gets the
         * calculated-member filter when dynamic calc is on and the dimension has some calculated
         * member.
         */
        fun tryCreateIsAggMemberFilter(): Pair<Boolean, INumberSetFilter?> {
            if (_hasScanned) {
                val aggMembers = _aggMembers
                if (aggMembers != null && !aggMembers.isEmpty) {
                    return Pair(
                            if (_hasStoredMember) false else true,
                            if (_hasStoredMember) aggMembers.whiteListFilter else null)
                }
                return Pair(false, null)
            }
            if (dynamicCalcEnabled && dimension.getHasSomeCalculatedMember()) {
                return Pair(false, dimension.isCalculatedMemberFilter())
            }
            return Pair(false, null)
        }

        val hasAggShieldRule: Boolean
            get() {
                if (!dynamicCalcEnabled) {
                    return false
                }
                // An unscanned dimension falls back to the dimension-wide answer, because nothing
                // narrows it.
                if (_hasScanned) {
                    return _hasAggShieldRule
                } else {
                    return dimension.getHasAnyAggShieldRule()
                }
            }
    }

    /**
     * Axis targets count as aggregated members and fixed members as stored. Factors are scanned as
     * stored only in dynamic-calc mode.
     */
    private fun scanUnit(unit: MultiDimensionAggComputingUnit, isDynamicCalc: Boolean) {
        for (axis in unit.axes) {
            val dimData = _data[axis.dimension.position]
            dimData.scanAggMembers(isDynamicCalc, axis.units.map { it.target }) // don't care range/collection
            dimData.scanStoredMembers(axis.fixedMembers)
            if (isDynamicCalc) {
                dimData.scanStoredMembers(axis.units.flatMap { it.factors.map { f -> f.factor } }) // dont care range/collection
            }
        }
    }

    /**
     * The target holds one member position per dimension index, so i doubles as the dimension
     * position.
     */
    private fun scanUnit(unit: IComputingUnit) {
        unit.target.let { target ->
            for (i in 0 until target.count) {
                val member = target[i]
                if (member < 0) continue // Vacant position

                val dimData = _data[i]
                dimData.scanMember(dimData.dimension.members[member])
            }
        }
    }

    private fun scanFilter(filter: Filter?) {
        filter?.also { scanFilterCore(it) }
    }

    /**
     * Container filters are walked recursively. Any other filter type throws after earlier members
     * have already been recorded.
     */
    private fun scanFilterCore(filter: Filter) {
        when (filter) {
            is ContainerFilter -> {
                if (filter.hasChildren) {
                    filter.children.forEach { scanFilterCore(it) }
                }
            }
            is DimensionFilter -> {
                val dimData = _data[filter.dimension.position]
                filter.members.forEach { dimData.scanMember(it) }
            }
            else -> {
                throw NotSupportedException("$filter is not supported ")
            }
        }
    }

    val storedFilter: StoredFilter
        get() {
            var storedFilter = _storedFilter
            if (storedFilter == null) {
                val isAggFilters = mutableListOf<StoredFilter.IsAggMemberFilterPair>()
                val init = MutableBitSet.create(dimensions.count)
                for (dimData in _data) {
                    val dimPosition = dimData.dimension.position
                    dimData.tryCreateIsAggMemberFilter().also {
                        if (it.first) {
                            init.setTrue(dimPosition)
                        }
                        val filter = it.second
                        if (filter != null) {
                            isAggFilters.add(StoredFilter.IsAggMemberFilterPair(dimPosition, filter))
                        }
                    }
                }
                storedFilter = StoredFilter(dimensions, init, isAggFilters.toTypedArray(), hasSomeAggShieldRuleDimensions)
                _storedFilter = storedFilter
            }
            return storedFilter
        }

    /**
     * Each filter's members go through scanMember, just as in scanFilterCore's DimensionFilter
     * case.
     */
    private fun scanFilter(filters: DimensionFilterCollection) {
        if (!filters.isEmpty()) {
            filters.forEach { filter ->
                val dimData = _data[filter.dimension.position]
                filter.members.forEach { dimData.scanMember(it) }
            }
        }
    }

    /**
     * Positions of dimensions whose hasAggShieldRule is true, in ascending order. The single
     * cached array is shared by storedFilter and the masker.
     */
    private val hasSomeAggShieldRuleDimensions: IntArray
        get() {
            var result = _hasSomeAggShieldRuleDimensions
            if (result == null) {
                result = _data.mapNotNull { if (it.hasAggShieldRule) it.dimension.position else null }.toIntArray()
                _hasSomeAggShieldRuleDimensions = result
            }
            return result
        }

    /**
     * Built once and shared. AggShieldRuleMasker reuses an internal result buffer, and clone gives
     * a separate instance.
     */
    val aggShieldRuleMasker: AggShieldRuleMasker
        get() {
            var result = _masker
            if (result == null) {
                result = AggShieldRuleMasker(dimensions, hasSomeAggShieldRuleDimensions)
                _masker = result
            }
            return result
        }

    /**
     * Dynamic-calc variant: factors count as stored, and the dimension is not marked scanned by
     * the aggregated targets.
     */
    fun scanForDynamicCalc(unit: MultiDimensionAggComputingUnit, filer: Filter?) {
        scanUnit(unit, true)
        scanFilter(filer)
    }

    /**
     * Same walk as scanForDynamicCalc, but targets mark the dimension as scanned and factors are
     * ignored.
     */
    fun scanForMultiDimensionAgg(unit: MultiDimensionAggComputingUnit, filer: Filter?) {
        scanUnit(unit, false)
        scanFilter(filer)
    }

    fun scanForFullComputing(unit: IComputingUnit, filter: DimensionFilterCollection) {
        scanUnit(unit)
        scanFilter(filter)
    }

    /**
     * Scans every unit into the same per-dimension data, then the shared filter collection once.
     */
    fun scanForLambda(units: Iterable<IComputingUnit>, filter: DimensionFilterCollection) {
        units.forEach { scanUnit(it) }
        scanFilter(filter)
    }

    /**
     * Registers a single member being saved, so its storage type decides aggregated or stored.
     */
    fun scanForSave(dimension: Dimension, fixMember: Member) {
        _data[dimension.position].scanMember(fixMember)
    }
}
