/*
 * Runs one multi-dimension aggregation unit over a cube and collects the results in a temporary
 * cube for the main measure. At construction it builds a query filtered by the unit's factors, the
 * task filter and any extra filters. It then opens a query session on that query and builds a
 * dependency mapper that respects the cube's aggregation shield rules. executeJobCore reads the
 * query rows in batches. For each row it walks the mapper's targets and signs the measure value by
 * each target's operator. It merges the non-default values that pass the cube's valid-data filter
 * into the temp cube with AggAddOrUpdateStrategy. The session opened in init is released by
 * closeCore.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer.computingEngine.KeyValueEntry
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
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

import kotlin.io.use

open class AggMultiDimensionComputingTask(protected val cubeWorkspace: CubeWorkspace, protected val filter: DimensionFilterCollection, protected val unit: MultiDimensionAggComputingUnit, protected val mainMeasure: Measure) : ComputingTask() {
    protected val cube: Cube

    protected val mapper: MultiDimensionAggDependencyMapper
    private val _querySession: IQuerySession
    protected val validFilter: IDimensionKeysFilter


    init {

        // This must come before createQuery, which builds the query against this.cube.
        this.cube = this.cubeWorkspace.metadata

        val query = createQuery()
        val aggRuleBuilder = AggShieldRuleFilterBuilder(cube)
        // The shield rule scan reads the query's filter, so the query has to be built first.
        aggRuleBuilder.scanForMultiDimensionAgg(unit, query.filter)

        this.mapper = MultiDimensionAggDependencyMapper(unit, aggRuleBuilder.aggShieldRuleMasker)
        this._querySession = cubeWorkspace.createQuerySession(query, true)
        this.validFilter = cube.validDataRules.validFilter
    }

    private fun createQuery(): Query {
        val builder = QueryBuilder(this.cube)
        // Each factor group becomes a filter, so only rows that touch the unit's members are read.
        unit.getFactors().forEach { (first, second) ->
            builder.addFilter(first, second.toTypedArray())
        }

        builder.addFilter(this.filter)
        unit.exFilters?.let {
            builder.addFilter(it)
        }

        // The dimensions are added before the single measure, so the measure is the last select
        // field; createSource depends on that order.
        builder.query.dimensions.addAll(cube.dimensions)
        builder.query.measures.add(mainMeasure)
        return builder.query
    }

    override val lockTime: Long get() {
        return _querySession.lockTime
    }

    override fun closeCore() {
        _querySession.close()
    }


    protected fun createSource(): Pair<IQueryReader, IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>> {
        val queryReader = this._querySession.createReader()

        // every select field except the trailing measure is a dimension
        val selectFields = queryReader.selectFields
        // With N dimensions the count is N+1, so indices 0 to N-1 are all dimension fields.
        val fields = Array<IDimensionSelectField>(selectFields.count - 1) { i -> selectFields.get(i) as IDimensionSelectField }

        val reader = RowKeyReader(this.cube, fields)

        val measureField = queryReader.selectFields.get(this.mainMeasure.name) as IMeasureSelectField

        // Sixty-four entries are made once and filled again on each batch. The lambda fills rows
        // until the batch is full or the reader runs out, and returns how many it filled. For
        // example, 70 rows give a batch of 64 and then a batch of 6.
        val source = BatchResourceIterator(queryReader, Array(64) { KeyValueEntry<SimpleRowKey, Any?>(SimpleRowKey(cube), null) }) { r, entries, size ->
            var i = 0
            while (i < size && r.next()) {
                val entry = entries[i]
                reader.fill(entry.key.array)
                entry.value = measureField.current
                ++i
            }

            i
        }

        return Pair(queryReader, source)
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            val tempCube = res.getTempCube(this.mainMeasure)
            val pair = createSource()

            pair.first.use {
                var factorCount: Long = 0

                val seqBuilder = mapper.createMapRowIteratorBuilder()
                val strategy = AggAddOrUpdateStrategy()
                // One result object is reused for every write, and only its measureValue changes.
                // Its index of -2 is negative, so the strategy keeps any non-negative index
                // already stored and otherwise gives Long.MIN_VALUE.
                val result = ComputingResult(targetKeyIndexAtMainCube = -2L)

                val continueToken = CancellableToken.getContinueToken()

                // Checking the token between rows lets a cancelled job stop early. The rows read
                // so far are still counted below.
                while (pair.second.next() && continueToken.canContinue()) {
                    val currentRow = pair.second.current

                    val targetItr = seqBuilder.createIterator(currentRow.key)
                    while (targetItr.next()) {
                        // Every target is counted, including those that are later skipped as
                        // default or invalid.
                        ++factorCount
                        // Only PLUS and SUBTRACT are handled here; any other operator aborts the
                        // job through the catch below.
                        val srcValue = when (targetItr.operator) {
                            AggOperators.PLUS -> OperateUtils.plus(currentRow.value)
                            AggOperators.SUBTRACT -> OperateUtils.negate(currentRow.value)
                            else -> throw NotSupportedException("not support ${targetItr.operator}")
                        }

                        val targetKey = currentRow.key
                        // Default values such as zero are not written, so they add nothing to the
                        // temp cube.
                        if (!OperateUtils.isDefaultValue(srcValue) && validFilter.match(targetKey)) {
                            result.measureValue = srcValue

                            tempCube.addOrUpdate(targetKey, result, strategy)
                        }
                    }
                }

                // The shared counter is updated once per job, not once per factor.
                ctx.factorCount.addAndGet(factorCount)
            }
        } catch (ex: Exception) {
            // Any failure, including the unsupported-operator case, is rethrown with this unit and
            // the original message attached.
            throw Res.getRuntimeException(Res.computingTaskException_1, ex, this.unit, ex.message)
        }
    }
}
