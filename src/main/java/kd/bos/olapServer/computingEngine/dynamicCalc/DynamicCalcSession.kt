/*
 * Runs a query containing dynamically calculated members in two phases. The constructor builds an
 * inner query over every dimension with the first requested measure and the expanded filter, plus
 * a mapper that turns each stored row into targets. Each reader streams that inner query: rows for
 * stored targets are returned directly, while rows for computed targets are signed and summed into
 * a per-thread temp cube. When a reader runs out, it submits its cube to a shared MergeTask and
 * unregisters; the last reader publishes the merged iterator and wakes the others, and each then
 * serves those merged rows.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableDictionary
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.batchTasks.FlatMapIterator
import kd.bos.olapServer.computingEngine.batchTasks.ReferenceMapIterator2
import kd.bos.olapServer.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.batchTasks.filter
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MergeTask
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.olap.fel.common.OperateUtils

class DynamicCalcSession(val cubeWorkspace: CubeWorkspace, resourcePool: ByteBufferResourcePool, private val query: Query, private val expandedFilterUnit: ExpandedDimensionFilter, isParallel: Boolean, isSimpleFilter: Boolean = false)
    :IQuerySession, Closeable {
    /**
     * Collects every reader's temp cube and combines equal keys through AggAddOrUpdateStrategy2,
     * so partial sums from different threads are added together.
     */
    private val _mergeTask: MergeTask<IDimensionKeys, Any?>
    /**
     * Set only by the reader whose removeReader call drops the count to zero outside error mode; a
     * null value makes mergeResultAndWait return EmptyDynamicCalcReader.
     */
    private @Volatile var _mergeResult: Iterator<Map.Entry<IDimensionKeys, Any?>>?=null //可修改

    private val _statesLock: ReentrantLock
    private val _finished: Condition

    /**
     * Readers still in the streaming phase; incremented and decremented only inside
     * synchronized(this).
     */
    private @Volatile var _readerCount:Int = 0
    /**
     * Becomes true on the first removeReader call and is never reset, so once any reader has
     * finished or closed, new readers are empty.
     */
    private @Volatile var _nothingJob:Boolean = false
    private @Volatile var _mergeResultFinished:Boolean = false //通知 最后一个IDynamicCalcReader 执行Merge结果 和 准备结果的 线程 外部线程
    private val _realQuerySession: IQuerySession
    private val _mapper: DynamicCalcAggMapper
    private val _computingWorkspace: DynamicCalcWorkspace
    init {
        _mergeTask = MergeTask<IDimensionKeys, Any?>(AggAddOrUpdateStrategy2())
        _statesLock = ReentrantLock()
        _finished = _statesLock.newCondition()
        // A session is only valid when the expanded filter contains dynamic-calc members.
        if(!expandedFilterUnit.containDynamicCalc) throw IllegalArgumentException("Failed requirement.")
        val ws = cubeWorkspace.metadata
        //Todo 支持多个度量
        val q = Query().apply {
            dimensions.addAll(ws.dimensions)
            // Only the first measure is queried, so the inner select fields are all dimensions
            // followed by one measure.
            measures.add(query.measures[0])
            filter = expandedFilterUnit.expandedFilter
        }
        val realQuerySession = cubeWorkspace.createQuerySession(q, isParallel)

        val storedFilterBuilder = AggShieldRuleFilterBuilder(ws)
        storedFilterBuilder.scanForDynamicCalc(expandedFilterUnit.dynamicCalcUnit,q.filter)

        // A null query filter is replaced by AlwaysTrueDimensionKeysFilter, so the mapper always
        // has a filter to test keys with.
        val mapper = DynamicCalcAggMapper(expandedFilterUnit.dynamicCalcUnit,ws,storedFilterBuilder.storedFilter,
            query.filter as IDimensionKeysFilter? ?: AlwaysTrueDimensionKeysFilter ,
            storedFilterBuilder.aggShieldRuleMasker,isSimpleFilter)

        _realQuerySession = realQuerySession
        _mapper = mapper
        _computingWorkspace = DynamicCalcWorkspace(ws,resourcePool)
    }
    constructor(cubeWorkspace: CubeWorkspace, olapWorkspace: OlapWorkspace, query: Query, isParallel: Boolean)
    :this(cubeWorkspace, olapWorkspace.tempPool, query, ExpandedDimensionFilter(cubeWorkspace.metadata, query.filter,query.includeDynamicMemberWhenNullFilter) , isParallel)

    fun createDynamicCalcReader():IDynamicCalcReader{
        // The flag is checked again after counting the reader, because another reader can set it
        // between the two checks.
        if(_nothingJob) return EmptyDynamicCalcReader
        var reader = DynamicCalcReader(query)
        synchronized(this) {
            ++_readerCount
            if(_nothingJob){
                // close() on a reader still in state 0 calls removeReader(true), which undoes the
                // increment above.
                reader.close()
                return EmptyDynamicCalcReader
            }
        }
        return reader
    }

    override fun createReader():IQueryReader{
        return DynamicCalcQueryReader(query,createDynamicCalcReader())
    }

    /**
     * Closes the inner session and the computing workspace; readers created by this session are
     * not closed here.
     */
    override fun close() {
        _realQuerySession.close()
        _computingWorkspace.close()
    }

    override val lockTime: Long
        get() = _realQuerySession.lockTime

    /**
     * Sums a new value into an existing one with OperateUtils.add, e.g. current 3 and new 4 give
     * 7; used by both the merge task and the per-reader temp cubes.
     */
    class AggAddOrUpdateStrategy2:IAddOrUpdateStrategy<Any?> {
        override val supportModifiedValue: Boolean get() {
            return true
        }
        override fun modifiedValue(current: Any?, newValue: Any?): Any? {
            return OperateUtils.add(current,newValue)
        }
    }

    /**
     * Unregisters a reader and reports whether it was the last one. The caller that brings the
     * count to zero takes the merged iterator (skipped in error mode), then sets
     * _mergeResultFinished and signals all waiters under _statesLock. Outside error mode the merge
     * must not already be published.
     */
    private fun removeReader(errorMode: Boolean):Boolean{
        var finished=_mergeResultFinished
        if(!errorMode){
            require(!finished)
        }
        synchronized(this){
            _nothingJob=true
            --_readerCount
            require(_readerCount>=0)
            if(_readerCount == 0) finished=true
        }
        val sl=_statesLock
        if(finished){
            if(!errorMode)_mergeResult = _mergeTask.result?.iterator()
            sl.lock();
            try {
                _mergeResultFinished=true
                _finished.signalAll()
            } finally {
                sl.unlock()
            }
        }
        return finished
    }
    /**
     * The partial cube is submitted before unregistering, so the last reader's merge includes
     * every submission. Other readers wait in 30-minute slices, looping until the flag is set,
     * which also covers spurious wakeups.
     */
    private fun mergeResultAndWait(result: IMutableDictionary<IDimensionKeys, Any?>?): IDynamicCalcReader {
        _mergeTask.submit(result)
        if(!removeReader(false)){ //等待多线程决策
            val sl=_statesLock
            sl.lockInterruptibly()
            try {
                while(!_mergeResultFinished){
                    _finished.await(30, TimeUnit.MINUTES)
                }
            } finally {
                sl.unlock()
            }
        }
        val mergeResult=_mergeResult
        return if(mergeResult==null) EmptyDynamicCalcReader
            else BatchLockedMapReader(cubeWorkspace.metadata,mergeResult)
    }
    /**
     * Reads one share of the inner query. State 0 streams stored-target rows, 1 serves the merged
     * computed rows, 2 is finished.
     */
    inner class DynamicCalcReader(query: Query):IDynamicCalcReader,Closeable {
        override val currentDimensionKey: IDimensionKeys
            get() = _currentItr.currentDimensionKey

        override val currentValue: Any?
            get() = _currentItr.currentValue

        override fun next(): Boolean {
            // In state 0 _currentItr is the StoredReader and in state 1 the merged reader, so both
            // phases share this check.
            if(_state<2 && _currentItr.next()) return true

            return when(_state) {
                0 -> {
                    _queryReader.close() //尽可能早的关闭Reader
                    // Blocks until every reader has merged, passing the container's temp cube as
                    // this reader's part.
                    _currentItr = mergeResultAndWait(_computingResourceContainer.getTempCube())
                    _state = 1
                    if(_currentItr.next()){
                        true
                    }else{
                        _state=2
                        false
                    }
                }
                1->{
                    _state=2
                    false
                }
                else -> {
                    false
                }
            }
        }

        /**
         * Only a reader still in state 0 holds a registration, so later states have nothing to
         * undo.
         */
        override fun close() {
            if(_state == 0){
                _queryReader.close()
                removeReader(true)
            }
        }

        private var _state:Int = 0 //0 : doing 1:calculated 2:end
        private var _queryReader: IQueryReader
        private var _currentItr: IDynamicCalcReader
        private var _computingResourceContainer: DynamicCalcResourceContainer

        init {
            var resources= ManagedResourceList(mutableListOf<AutoCloseable>())
            try {
                var ws=cubeWorkspace.metadata
                _computingResourceContainer=_computingWorkspace.createComputingResource()
                _queryReader=resources.put(_realQuerySession.createReader())!!
                var selectFields=_queryReader.selectFields
                // Every select field except the last is a dimension, since the inner query ends
                // with its single measure.
                val reader= RowKeyReader(ws, Array(selectFields.count-1 ){i->selectFields.get(i) as IDimensionSelectField})
                require(query.measures.count>=1)
                val mainMeasure=query.measures.get(0)
                val measureField= _queryReader.selectFields[mainMeasure.name] as IMeasureSelectField
                // Each inner row becomes a fresh SimpleRowKey filled with the row's dimension
                // keys, paired with the measure's current value.
                val rowsItr=ReferenceMapIterator2(_queryReader, transform={ r-> KeyValueEntry(SimpleRowKey(reader.cube).let{
                        k->reader.fill(k.array)
                    k
                }, measureField.current)
                })

                val seqBuilder= _mapper.createMapRowIteratorBuilder()
                val ri= FlatMapIterator(rowsItr,transform = { r-> seqBuilder.createIterator(r.current.key)})
                val tempCube=_computingResourceContainer.getTempCube(mainMeasure, expandedFilterUnit.equalityComparer)
                val strategy = AggAddOrUpdateStrategy2()
                val continueToken = CancellableToken.getContinueToken()
                // Stored targets pass through to StoredReader; computed targets are consumed here.
                // Example: a row value of 5 adds 5 under the row key for a PLUS target and -5 for
                // a SUBTRACT target; default values are skipped.
                val filteredRi=ri.filter { r->
                    val row=rowsItr.current
                    val key= row.key
                    var measureValue= row.value
                    val target=r.getTarget()
                    if(target.isStored){
                        return@filter true
                    }
                    if(!OperateUtils.isDefaultValue(measureValue)) {
                        measureValue=when(target.operator) {
                            AggOperators.PLUS -> OperateUtils.plus(measureValue)
                            AggOperators.SUBTRACT -> OperateUtils.negate(measureValue)
                            else -> throw NotSupportedException("not support ${target.operator}")
                        }
                        tempCube.addOrUpdate(key,measureValue,strategy)
                    }
                    continueToken.canContinue()
                    return@filter false
                }
                _currentItr = StoredReader(filteredRi,rowsItr)
            }catch (ex:Exception){
                // Closes the inner query reader if it was already created, then rethrows.
                for( res in resources.rs) res.close()
                throw ex
            }
        }
    }
}
