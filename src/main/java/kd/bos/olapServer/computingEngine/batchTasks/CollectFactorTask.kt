/*
 * Collects the factor rows that a batch of computing units depends on, so they can be written to
 * the shared target list. At construction it merges the units' distinct override data into one
 * OR-of-ANDs member filter, queries every cube dimension plus the main measure, and opens a query
 * session. If there are no factors, the task closes at once and no session is opened. On
 * execution, subclasses turn the query rows into target/unit pairs. Only rows passing the
 * valid-data filter and any stored filter become CalcUnitFactor entries.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.OverrideData
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.computingEngine.and
import kd.bos.olapServer.computingEngine.dynamicCalc.DynamicCalcQuerySessionBuilder
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.In
import kd.bos.olapServer.query.models.OrFilter
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.tempStorages.CalcUnitFactor
import kd.bos.olapServer.tools.Res

internal abstract class CollectFactorTask(
        protected val computingWorkspace: ComputingWorkspace,
        protected val units: UnitDependencyMapperContainer.UnitContainer,
        private val isSimpleFilter : Boolean)
    : ComputingTask() {

    private val _query: Query
    /**
     * Null when dynamic calculation is disabled, in which case only the valid-data filter applies.
     */
    private val _storedFilter: StoredFilter?
    private val _validFilter: IDimensionKeysFilter
    /**
     * Null when the task closed during construction because there were no factors.
     */
    private val _querySession : IQuerySession?

    init {
        val ws = this.computingWorkspace
        val valid = getFactors(units)
        val dims = ws.cube.dimensions
        val filter = OrFilter()

        // With no factors the filter below stays an empty OrFilter, but the session at the end is
        // never created.
        if (valid.isEmpty()) this.close()

        valid.forEach {
            val memberFilter = AndFilter()

            (0 until it.count).forEach { idx ->
                val dim = dims[idx]
                // A value of -1 or lower means the factor fixes no member on this dimension.
                // Example: data [2, -1, 5] gives dim0 In member 2, dim1 restricted only by the
                // computing level's filter, and dim2 In member 5.
                val memberIndex = it[idx]
                if (memberIndex > -1) {
                    val mbr = dim.members[memberIndex]
                    memberFilter.add(dim.In(mbr))
                } else {
                    val cons = ws.computingLevel.filter[dim]
                    // With no level constraint the dimension adds no condition, so all its members
                    // pass.
                    if (cons != null) {
                        val cons2 = cons.toTypedArray()
                        memberFilter.add(dim.In(*cons2))
                    }
                }
            }
            filter.add(memberFilter)
        }

        val query = Query()
        query.filter = filter
        query.includeDynamicMemberWhenNullFilter = computingWorkspace.computingLevel.includeDynamicMemberWhenNullFilter
        for (dim in this.computingWorkspace.cube.dimensions)
            query.dimensions.add(dim)
        query.measures.add(this.computingWorkspace.mainMeasure)

        this._query = query
        val cube = this.computingWorkspace.cube
        // Scans the units against the level filter for shielded aggregation rules. This happens
        // only when dynamic calculation is on.
        val storedFilter : StoredFilter? = if (!dynamicCalcEnabled) null else AggShieldRuleFilterBuilder(cube).apply {
            this.scanForLambda(
                units,
                this@CollectFactorTask.computingWorkspace.computingLevel.filter
            )
        }.storedFilter
        this._storedFilter = storedFilter
        this._validFilter = cube.validDataRules.validFilter


        this._querySession = if(this.isClosed) null else
            DynamicCalcQuerySessionBuilder.createQuerySession(
                this.computingWorkspace.cubeWorkspace,
                this.computingWorkspace.resourcePool,
                this._query,
                true,
                isSimpleFilter)

    }


    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {

        val (queryReader, rows) = this.createSource()
        // The stored filter is cloned, so this run works on its own copy rather than the shared
        // field.
        val filter = this._validFilter and this._storedFilter?.clone()

        // The reader is closed on exit, including when the loop throws.
        queryReader.use {
            //此处不管有没有数据生成，都走一遍。
            val factors = computingWorkspace.sharedResourceContainer
                .targetList.createWriter()
            val cancel = CancellableToken.getContinueToken()
            // Cancellation is checked after advancing, so the row just read is dropped. Rows
            // already added are still flushed.
            while (rows.next() && cancel.canContinue()) {
                val factorUnit = rows.factorUnit
                // A factor that is itself a target aborts the whole job with a runtime exception
                // naming the target key.
                if (factorUnit.factor.isTarget())
                {
                    throw Res.getRuntimeException(Res.CollectFactorTask_1, arrayOf(rows.targetKey))
                }

                val tkey = rows.targetKey
                // Rows rejected by the valid-data or stored filter are skipped silently.
                if(! filter.match(tkey))
                    continue;
                val factor = CalcUnitFactor(
                        rows.targetKey,
                        factorUnit.unitSequence,
                        rows.targetKeyIndexAtMainCube,
                        rows.factorUnit.factor.id,
                        rows.value
                )
                factors.add(factor)
            }
            factors.flush()
        }
    }


    private fun createSource(): Pair<IQueryReader, IKeyUnitPairIterator> {
        // Relies on the task not having closed at construction, which is the only case where the
        // session is null.
        val querySession = this._querySession!!
        val queryReader = querySession.createReader()
        val fields = queryReader.selectFields
        // every select field except the last one (the measure) is a dimension field
        val dimensionFields = Array<IDimensionSelectField>(fields.count - 1) { i ->
            fields[i] as IDimensionSelectField
        }
        val keyReader = RowKeyReader(computingWorkspace.cube, dimensionFields)
        val measureSelect = queryReader.selectFields.get(this.computingWorkspace.mainMeasure.name) as IMeasureSelectField
        val srcRows = ReferenceMapIterator2(queryReader) {
            // A new SimpleRowKey is built per row rather than reusing one array across entries.
            val key = SimpleRowKey(keyReader.cube)
            keyReader.fill(key.array)
            return@ReferenceMapIterator2 KeyValueEntry(key, measureSelect.current)
        }

        val src = this.createSourceCore(srcRows)
        return Pair(queryReader, src)
    }


    /**
     * Subclasses map each key/value row to the target key, computing unit and value read by
     * executeJobCore.
     */
    protected abstract fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>): IKeyUnitPairIterator



    /**
     * The LinkedHashSet drops OverrideData that is equal across units and keeps first-seen order,
     * so each distinct factor adds one AND branch.
     */
    private fun getFactors(units: Iterable<IComputingUnit>): Array<OverrideData> {
        val list = LinkedHashSet<OverrideData>()
        units.forEach {
            it.factors.forEach {
                list.add(it.data)
            }
        }
        val factors = list.toTypedArray()
        return factors
    }

    protected override fun closeCore(){
        this._querySession?.close()

    }

    /**
     * Reports zero when no session was opened.
     */
    override val lockTime get() =
            this._querySession?.lockTime ?: 0L


}
