/*
 * Finds the stored cube rows that match the targets of the unit container's non-full units, and
 * writes them into the workspace's shared target list. The init block turns each such unit's
 * target into a dimension filter and ORs these filters together. It ANDs the result with the
 * computing level filter and opens a query session on it, unless the task is already closed.
 * executeJobCore reads that session through createSource, skips keys the optional stored filter
 * rejects, and writes one CalcUnitFactor per remaining row. closeCore releases the session.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.ComputeMode
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.In
import kd.bos.olapServer.query.models.OrFilter
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.IRowIndexSelectField
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.tempStorages.CalcUnitFactor

class ExistTargetComputingTask(computingWorkspace: ComputingWorkspace, units: UnitDependencyMapperContainer.UnitContainer)
    : ComputingTask() {

    private val _query: Query
    private val _querySession: IQuerySession?
    private val _map: UnitDependencyMapperContainer.Mapper
    private val _computingWorkspace: ComputingWorkspace = computingWorkspace
    private val _storedFilter: StoredFilter?

    init {
        // executeJobCore later uses this mapper to find the unit that owns each returned row key.
        _map = units.createMapper()
        val cube = _computingWorkspace.cubeWorkspace.metadata
        val dims = cube.dimensions
        val orFilter = ArrayList<Filter>()
        units.forEach { unit ->
            val andFilter = ArrayList<DimensionFilter>()
            val target = unit.target
            // Full-mode units add no filter, and return@forEach skips only this unit.
            if (unit.computeMode == ComputeMode.Full) {
                return@forEach
            }
            // The target holds one member index per dimension, in dimension order, and a value
            // below 0 leaves that dimension unconstrained; for example, target [3, -1, 0] gives
            // dims[0] In member 3 AND dims[2] In member 0.
            for (i in 0 until target.count) {
                val dim = dims[i]
                if (target[i] > -1)
                    andFilter.add(dim.In(dims[i].members[target[i]]))
            }
            val filter = when (andFilter.size) {
                // A non-full unit whose target constrains no dimension is rejected here.
                0 -> throw RuntimeException("no target")
                1 -> andFilter[0]
                else -> {
                    val and = AndFilter()
                    andFilter.forEach { and.add(it) }
                    and
                }
            }
            orFilter.add(filter)
        }

        if (orFilter.isEmpty())
            close()

        // Targets that all filter on the same dimension are merged into a single member filter
        val factorFilter = (when {
            // If every target is a single filter on the same dimension, their members are merged;
            // for example, dim0 In m3 and dim0 In m5 become one dim0 filter on m3 and m5. An
            // AndFilter or a second dimension falls to the OrFilter branch, and so does an empty
            // list.
            orFilter.size > 0 &&
                    (orFilter[0] as? DimensionFilter)?.dimension != null &&
                    orFilter.all { it is DimensionFilter && it.dimension === (orFilter[0] as DimensionFilter).dimension } ->
            {
                val or = DimensionFilter((orFilter[0] as DimensionFilter).dimension)
                orFilter.forEach { or.members.addAll((it as DimensionFilter).members) }
                or
            }
            else -> {
                val or = OrFilter()
                orFilter.forEach { or.add(it) }
                or
            }
        })

        val queryBuilder = QueryBuilder(cube)
        val query = queryBuilder.query
        queryBuilder.addFilter(_computingWorkspace.computingLevel.filter)
        // If adding the level filter left a query filter, it is ANDed with the target filter;
        // otherwise the target filter is used alone.
        queryBuilder.query.filter = query.filter?.let {
            val filter = AndFilter()
            filter.add(it)
            filter.add(factorFilter)
            filter
        } ?: factorFilter
        // All dimensions are selected so that each row gives a full key, and the row index field
        // is added as well; createSource treats every select field except the last one as a
        // dimension field.
        cube.dimensions.forEach {
            query.dimensions.add(it)
        }
        query.includeRowIndexField = true
        _query = query
        // Built only when dynamic calculation is enabled, by scanning the units against the level
        // filter.
        _storedFilter = if (!dynamicCalcEnabled) null else
            AggShieldRuleFilterBuilder(_computingWorkspace.cube).let { fb ->
                fb.scanForLambda(units, _computingWorkspace.computingLevel.filter)
                fb.storedFilter
            }

        _querySession = if (isClosed)
            null
        else computingWorkspace.cubeWorkspace.createQuerySession(_query, true)
    }

    /**
     * Returns the cursor so that the caller can close it, together with an iterator of (row key,
     * row index in the main cube) pairs.
     */
    private fun createSource(): Pair<IQueryReader, IReferenceIterator<KeyValueEntry<SimpleRowKey, Long>>> =
            _querySession!!.createReader().let { queryCursor ->
                val cube = _computingWorkspace.cube
                val reader = RowKeyReader(cube,
                        Array(queryCursor.selectFields.count - 1) {
                            queryCursor.selectFields[it] as IDimensionSelectField
                        })
                val dimensionCount = cube.dimensions.count
                val rowIndexField = queryCursor.selectFields["__rowIndex__"] as IRowIndexSelectField
                val iterator = queryCursor as IIterator
                // 512 preallocated entries are handed to BatchResourceIterator, together with a
                // lambda that builds an entry from the cursor's current row.
                val arr = Array(512) { KeyValueEntry<SimpleRowKey, Long>(SimpleRowKey(cube), -1) }
                val sortedIterator = BatchResourceIterator(iterator, arr) { _ ->
                    val array = IntArray(dimensionCount)
                    reader.fill(array)
                    KeyValueEntry<SimpleRowKey, Long>(SimpleRowKey(cube, array), rowIndexField.current)
                }
                Pair(queryCursor, sortedIterator)
            }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val (queryCursor, source) = createSource()
        // Each execution matches against its own clone of the stored filter.
        val storedFilter = _storedFilter?.clone()
        queryCursor.use {
            val tempInputRowList = _computingWorkspace.sharedResourceContainer.targetList.createWriter()
            val continueToken = CancellableToken.getContinueToken()
            // The loop ends when the source is exhausted or the continue token reports
            // cancellation.
            while (source.next() && continueToken.canContinue()) {
                val (targetKey, targetKeyIndexAtMainCube) = source.current
                if (storedFilter != null && !storedFilter.match(targetKey))
                    continue
                // The unit sequence comes from looking up the row's key in the mapper.
                val row = CalcUnitFactor(targetKey, _map.findUnitByTarget(targetKey).unitSequence, targetKeyIndexAtMainCube, -1, null)
                tempInputRowList.add(row)
            }
            // Flushing after the loop writes out the buffered rows, even when the loop stopped
            // early.
            tempInputRowList.flush()
        }
    }

    override fun closeCore() {
        _querySession?.close()
    }

    /**
     * Reports 0 when no session was opened.
     */
    override val lockTime: Long
        get() = _querySession?.lockTime ?: 0
}
