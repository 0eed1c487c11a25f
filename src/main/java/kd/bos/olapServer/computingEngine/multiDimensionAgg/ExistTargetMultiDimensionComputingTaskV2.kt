/*
 * Runs one multi-dimension aggregation unit over rows that already exist in the cube. createQuery
 * limits rows to the unit's target members, the task's filter and any extra filters of the unit,
 * and selects every cube dimension plus the row index. The init block lets an
 * AggShieldRuleFilterBuilder scan the unit against that query's filter, keeps the StoredFilter it
 * yields and opens a query session. executeJobCore reads the session's rows as AggResult values,
 * drops rows the stored filter matches and writes the rest to the shared aggResultList. closeCore
 * closes the session.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.ReferenceMapIterator2
import kd.bos.olapServer.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.IRowIndexSelectField
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.tempStorages.AggResult

class ExistTargetMultiDimensionComputingTaskV2(private val computingWorkspace: ComputingWorkspace, cubeWorkspace: CubeWorkspace, private val filter: DimensionFilterCollection, private val unit: MultiDimensionAggComputingUnit) : ComputingTask() {
    internal val cube = cubeWorkspace.metadata
    private val _storedFilter: StoredFilter
    private val _querySession: IQuerySession


    /**
     * createQuery reads cube, unit and filter, so the cube property must stay declared above this
     * block; the builder scan needs the query's filter, so the query is built first.
     */
    init {
        val query = createQuery()
        val builder = AggShieldRuleFilterBuilder(cube)
        builder.scanForMultiDimensionAgg(unit, query.filter)
        _storedFilter = builder.storedFilter
        _querySession = cubeWorkspace.createQuerySession(query, true)
    }


    private fun createQuery(): Query {
        val builder = QueryBuilder(cube)
        // Each target pairs a dimension with its member list, which is added to the query as an
        // array filter.
        unit.getTargets().forEachRemaining {
            val dim = it.first
            val members = it.second
            builder.addFilter(dim, members.toTypedArray())
        }
        builder.addFilter(filter)
        val exFilters = unit.exFilters
        if (exFilters != null) {
            builder.addFilter(exFilters)
        }
        // All cube dimensions are selected so that the row key covers the full dimension count
        // used in createSource.
        builder.query.dimensions.addAll(cube.dimensions)
        builder.query.includeRowIndexField = true
        return builder.query
    }

    private fun createSource(): Pair<IQueryReader, IReferenceIterator<AggResult>> {
        val queryReader = _querySession.createReader()
        // every select field except the trailing row index field is a dimension field
        val reader = RowKeyReader(cube, 0.until(queryReader.selectFields.count - 1).map { queryReader.selectFields[it] as IDimensionSelectField }.toTypedArray())
        val dimensionCount = cube.dimensions.count
        val rowIndexField = queryReader.selectFields["__rowIndex__"] as IRowIndexSelectField

        return Pair(queryReader, ReferenceMapIterator2(queryReader) {
            // A new array per row gives each AggResult its own key, so written results do not
            // share one buffer that the next row would overwrite.
            val array = IntArray(dimensionCount)
            reader.fill(array)
            AggResult(null, SimpleRowKey(cube, array), rowIndexField.current)
        })
    }


    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val tempCubeWriter = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()
        val pair = createSource()
        val queryReader = pair.first
        val source = pair.second
        // Matching uses a clone, so the stored filter built in init is not used directly by this
        // run.
        val isStoredFilter = _storedFilter.clone()
        val continueToken = CancellableToken.getContinueToken()
        queryReader.use {
            // next() is called before the cancel check, so when cancelled the loop stops after
            // advancing one row, without writing that row.
            while (source.next() && continueToken.canContinue()) {
                val currentRow = source.current
                // Rows the stored filter matches are skipped; all other rows go to the writer.
                if (!isStoredFilter.match(currentRow.key)) {
                    tempCubeWriter.add(currentRow)
                }
            }
            // Flush runs inside use, before the reader closes, including after a cancelled loop;
            // an exception thrown in the loop skips it.
            tempCubeWriter.flush()
        }
    }

    override fun closeCore() {
        _querySession.close()
    }

    override val lockTime: Long
        get() {
            return _querySession.lockTime
        }

    /**
     * A unit whose text is U gives the base name followed by "[U]".
     */
    override val name: String get() {
        return super.name + "[" + unit + "]"
    }
}
