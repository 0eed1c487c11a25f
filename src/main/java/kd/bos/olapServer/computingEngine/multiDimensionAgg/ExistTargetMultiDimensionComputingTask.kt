/*
 * Finds the cells that already exist in a multidimensional aggregation target region and records
 * their main-cube row numbers in the temp cube. During construction, a query is built from the
 * unit's targets, the task filter and the unit's exFilters, and it selects every cube dimension
 * plus the row index. The shield-rule filter is derived from that query, and the query session is
 * opened. executeJobCore reads rows in reused batches of 64, drops rows matched by the shield
 * filter, and writes each row number through addOrUpdate under the row key. closeCore closes the
 * session.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.computingEngine.batchTasks.BatchResourceIterator
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.IRowIndexSelectField
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.CubeWorkspace

/**
 * 查询多维汇总目标区域中已存在的单元格，并把其在主立方体中的行号写入临时立方体
 *
 * @see ComputingTask
 */
internal class ExistTargetMultiDimensionComputingTask(
    cubeWorkspace: CubeWorkspace,
    private val filter: DimensionFilterCollection,
    private val unit: MultiDimensionAggComputingUnit,
    private val mainMeasure: Measure
) : ComputingTask() {
    /**
     * Declared before the init block, so it is set before createQuery runs there.
     */
    private val cube: Cube = cubeWorkspace.metadata

    /**
     * 屏蔽规则过滤条件，命中的行不写入结果
     */
    private val _storedFilter: StoredFilter

    /**
     * 目标区域的查询会话
     */
    private val _querySession: IQuerySession

    private fun createQuery(): Query {
        val builder = QueryBuilder(cube)
        val targets = unit.getTargets()
        // Each target pair becomes a filter of that dimension on the listed members.
        while (targets.hasNext()) {
            val pair = targets.next()
            val dim = pair.first
            val members = pair.second
            builder.addFilter(dim, members.toTypedArray())
        }

        builder.addFilter(filter)
        val exFilters = unit.exFilters
        if (exFilters != null) {
            builder.addFilter(exFilters)
        }
        // Selecting every cube dimension lets RowKeyReader fill a full row key; the row index
        // field is then appended as the last select field.
        builder.query.dimensions.addAll(cube.dimensions)
        builder.query.includeRowIndexField = true
        return builder.query
    }

    private fun createSource(): Pair<IQueryReader, IReferenceIterator<KeyValueEntry<SimpleRowKey, Long>>> {
        val queryReader = _querySession.createReader()
        // 最后一个字段是行号字段，其余均为维度字段
        val dimensionFields =
            Array(queryReader.selectFields.count - 1) { i -> queryReader.selectFields[i] as IDimensionSelectField }
        val reader = RowKeyReader(cube, dimensionFields)
        val rowIndexField = queryReader.selectFields["__rowIndex__"] as IRowIndexSelectField
        // The 64 entries are a reused buffer: each batch overwrites their key arrays and values
        // instead of allocating new entries.
        val entrys = Array(64) {
            KeyValueEntry<SimpleRowKey, Long>(
                SimpleRowKey(cube),
                -1L
            )
        }
        val source =
            BatchResourceIterator(
                queryReader,
                entrys
            ) f@{ r, entities, size ->
                var index = 0
                // The loop fills at most size entries and stops early when the reader runs out.
                // The returned count tells the iterator how many entries are valid, and zero means
                // the reader is exhausted.
                while (index < size && r.next()) {
                    val entry = entities[index]
                    reader.fill(entry.key.array)
                    // The row number is read from the same reader row as the key just filled.
                    entry.value = rowIndexField.current
                    index++
                }
                return@f index
            }
        return Pair(queryReader, source)
    }

    override fun executeJobCore(
        res: ComputingResourceContainer,
        ctx: ComputingContext
    ) {
        val (queryReader, source) = createSource()
        // Each run matches against its own clone rather than the shared _storedFilter.
        val isStoredFilter = _storedFilter.clone()

        queryReader.use {
            val tempCube = res.getTempCube(mainMeasure)
            // A single result object is reused for every row; only its row number changes before
            // each addOrUpdate.
            val computingResult = ComputingResult(null)
            val continueToken = CancellableToken.getContinueToken()
            while (source.next() && continueToken.canContinue()) {
                val currentRow = source.current
                // Rows hit by a shield rule are not written to the temp cube.
                if (isStoredFilter.match(currentRow.key)) continue
                computingResult.targetKeyIndexAtMainCube = currentRow.value
                tempCube.addOrUpdate(currentRow.key, computingResult)
            }
        }
    }


    override fun closeCore() {
        _querySession.close()
    }

    override val lockTime: Long
        get() = _querySession.lockTime

    override val name: String
        get() = super.name + '[' + unit + ']'

    /**
     * The filter is scanned from the same query that opens the session, so shield rules and
     * session use the same filtering. The session is opened with the second argument set to true.
     */
    init {
        val query = createQuery()
        val builder = AggShieldRuleFilterBuilder(cube)
        builder.scanForMultiDimensionAgg(unit, query.filter)
        _storedFilter = builder.storedFilter

        _querySession = cubeWorkspace.createQuerySession(query, true)
    }
}
