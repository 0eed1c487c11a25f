/*
 * Builds a chain of computing tasks for one computing level, runs it, merges the per-worker
 * results and writes everything into the main cube. The init block gathers the units, sets up the
 * key comparer and one resource container per worker, then links the tasks through their nextTask
 * fields. compute walks that chain one task at a time, with each task run on the calling thread
 * and its workers awaited before the next starts. It then merges every worker's temp cube in
 * parallel into one multi-dimension result. copyTempCubeDataToMainCube reads that result and the
 * shared target lists, so it must run after compute, and close releases the shared container.
 */
package kd.bos.olapServer.computingEngine.thread

import java.io.Closeable
import java.util.concurrent.Callable
import java.util.concurrent.Future

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ICancellable
import kd.bos.olapServer.common.IContinueToken
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.common.defaultWorkerCount
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.ComputeMode
import kd.bos.olapServer.computingEngine.ComputingLevel
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.computingEngine.IComputingResultIterator
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.MapEntryIterator
import kd.bos.olapServer.computingEngine.SingleMeasureValues
import kd.bos.olapServer.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.computingEngine.batchTasks.CollectComplexFactorTask
import kd.bos.olapServer.computingEngine.batchTasks.CollectSimpleFactorTask
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.ExistTargetComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.FullComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.GroupComputingTask
import kd.bos.olapServer.computingEngine.batchTasks.StandardComputingTask
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggAddOrUpdateStrategy
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTask
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggMultiDimensionComputingTaskV2
import kd.bos.olapServer.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTask
import kd.bos.olapServer.computingEngine.multiDimensionAgg.ExistTargetMultiDimensionComputingTaskV2
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MergeTask
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.performanceStatistics.CommandExecuteState
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IInputRowWriter
import kd.bos.olapServer.storages.tempStorages.MutableLinkedListFactorRow
import kd.bos.olapServer.storages.tempStorages.MutableListAggResult
import kd.olap.fel.common.OperateUtils

/**
 * The constructor already builds the whole task chain, so compute then copyTempCubeDataToMainCube
 * are the only calls left, in that order, before close.
 */
class ComputingWorkspace(
    mainDimension: Dimension?,
    val mainMeasure: Measure,
    val cubeWorkspace: CubeWorkspace,
    val computingLevel: ComputingLevel,
    val resourcePool: ByteBufferResourcePool
) : Closeable {
    // 执行上下文，在多线程任务之间共享
    private val ctx: ComputingContext
    /**
     * Holds the target lists and aggregation result lists that copyTempCubeDataToMainCube polls;
     * it is the only resource close releases.
     */
    val sharedResourceContainer: SharedComputingResourceContainer
    /**
     * One container per worker, workerCount in all; compute runs each task on the calling thread
     * with entry 0, and any entry holding a temp cube is merged once the chain ends.
     */
    private val _privateResources: Array<ComputingResourceContainer> // 线程私有
    /**
     * Its count and its simple and complex unit sets decide which incremental tasks initTasks
     * adds.
     */
    val dependencyContainer: UnitDependencyMapperContainer
    /**
     * Units whose computeMode is Full, filled by the init block before initTasks gives each one a
     * FullComputingTask.
     */
    private val fullUnits = ArrayList<IComputingUnit>()
    private val multiAggUnits: List<MultiDimensionAggComputingUnit>
    private val workerCount: Int
    /**
     * Merged temp cube result, set at the end of compute; while it is null,
     * copyTempCubeDataToMainCube skips it.
     */
    private var _multiAggResult: Iterable<Map.Entry<IDimensionKeys, ComputingResult>>? = null

    // 线程任务列表
    private var _lastTask: ComputingTask? = null
    /**
     * Head of a singly linked chain through nextTask; _lastTask is its tail, and addTask appends
     * there.
     */
    private var _startTask: ComputingTask? = null
    private val commandContext: CommandContext?
    private val continueToken: IContinueToken
    /**
     * Time in nanoseconds when compute finished; the enterWriteLock time is this plus the writer's
     * lock time.
     */
    private var _exitQueryLockTime: Long = 0
    /**
     * Counts every row handed to the writer, whether it is added, updated or upserted.
     */
    private var _resultCount: Long = 0
    private var _isClosed = false

    val cube: Cube
        get() = cubeWorkspace.metadata

    /**
     * Runs the chain in link order, then merges the per-worker temp cubes and records lock times
     * and counts.
     */
    fun compute() {
        commandContext?.setTimeState(CommandExecuteState.waitingQueryLock)
        val workerStarter = ComputingWorkerStarter(ctx, _privateResources)
        try {
            // The starter stays on the context stack for all tasks and is popped in finally, even
            // when a task throws.
            OlapContext.push(workerStarter)
            var currentGroupTask = _startTask
            while (currentGroupTask != null) {
                val groupTask: ComputingTask = currentGroupTask
                // use closes each task after its run, even on failure; the next link is read from
                // it afterwards.
                groupTask.use { groupTask ->
                    groupTask.onStarting()
                    // The starter is reset to this task before executeJob, so the starter is tied
                    // to the current task.
                    workerStarter.reset(groupTask)
                    try {
                        // 当前线程使用第1个资源
                        val res: ComputingResourceContainer = _privateResources.get(0)
                        groupTask.executeJob(res, ctx)
                    } catch (ex: Exception) {
                        // Under the starter's lock, the first exception goes into cex and later
                        // ones are dropped; any ICancellable in the context is cancelled with it.
                        synchronized(workerStarter) {
                            OlapContext.tryGetContext(ICancellable::class.java)?.cancel(ex)
                            if (workerStarter.cex == null) workerStarter.cex = ex
                        }
                    }
                    // The next task is taken only after this returns, so the tasks in the chain
                    // never overlap.
                    workerStarter.waitWorkersAndClose()
                }
                currentGroupTask = groupTask.nextTask
            }
        } finally {
            OlapContext.pop(workerStarter)
        }
        // Each temp cube is merged on ComputingTask.executor with AggAddOrUpdateStrategy;
        // Future.get waits for every job and rethrows a job's failure wrapped in an
        // ExecutionException.
        val mergeJobs = ArrayList<Future<*>>()
        val mergeTask = MergeTask<IDimensionKeys, ComputingResult>(AggAddOrUpdateStrategy())
        for (res: ComputingResourceContainer in this._privateResources) {
            if (res.getTempCube() != null) {
                val future = ComputingTask.executor.submit(
                    Callable {
                        mergeTask.submit(res.getTempCube())
                        Unit
                    })
                mergeJobs.add(future)
            }
        }
        for (future in mergeJobs) {
            future.get()
        }
        // Read only after all merge futures have completed.
        _multiAggResult = mergeTask.result
        commandContext?.setState(CommandExecuteState.enterQueryLock, this.queryLockTime)
        // selectCount is the factor count the tasks accumulated in the shared context.
        commandContext?.setState(CommandExecuteState.selectCount, ctx.factorCount.get())
        _exitQueryLockTime = System.nanoTime()
        commandContext?.setTimeState(CommandExecuteState.exitQueryLock, _exitQueryLockTime)
    }

    /**
     * Closed tasks are dropped; the first task becomes both head and tail.
     */
    private fun addTask(task: ComputingTask) {
        if (task.isClosed) return
        if (_lastTask == null) {
            _startTask = task
            _lastTask = task
        } else {
            _lastTask!!.nextTask = task
            _lastTask = task
        }
    }

    /**
     * Wraps the open tasks into one GroupComputingTask so they form one chain step; for example
     * [a(closed), b, c] adds Group(b, c), while [a(closed)] adds nothing.
     */
    private fun addTaskGroup(tasks: MutableList<ComputingTask>) {
        if (!tasks.isEmpty()) {
            tasks.removeIf { obj: ComputingTask -> obj.isClosed }
            if (!tasks.isEmpty()) {
                // toTypedArray copies the list, so callers may clear and refill it afterwards.
                this.addTask(GroupComputingTask(tasks.toTypedArray()))
            }
        }
    }

    /**
     * Chain order: full units, target existence, factor collection, standard computing, then
     * multi-dimension existence and aggregation; compute finishes each step before the next.
     */
    private fun initTasks() {
        val filter = computingLevel.filter
        // 全量计算
        val fullTasks: MutableList<ComputingTask> = ArrayList()
        for (i in fullUnits.indices) {
            val unit = fullUnits[i]
            val task: ComputingTask = FullComputingTask(
                this, unit,
                dependencyContainer.indexOf(unit)
            )
            fullTasks.add(task)
        }
        this.addTaskGroup(fullTasks)
        // 增量目标存在性判断
        val existTasks: MutableList<ComputingTask> =
            ArrayList()
        // At most two existence tasks, one per non-empty unit set, run together as one group.
        if (dependencyContainer.simpleUnits.count > 0) {
            existTasks.add(
                ExistTargetComputingTask(
                    this,
                    dependencyContainer.simpleUnits
                )
            )
        }
        if (dependencyContainer.complexUnits.count > 0) {
            existTasks.add(
                ExistTargetComputingTask(
                    this,
                    dependencyContainer.complexUnits
                )
            )
        }
        this.addTaskGroup(existTasks)
        // 增量目标
        val collectTasks: MutableList<ComputingTask> =
            ArrayList()
        if (dependencyContainer.simpleUnits.count > 0) {
            collectTasks.add(
                CollectSimpleFactorTask(
                    this,
                    dependencyContainer.simpleUnits
                )
            )
        }
        if (dependencyContainer.complexUnits.count > 0) {
            collectTasks.add(
                CollectComplexFactorTask(
                    this,
                    dependencyContainer.complexUnits
                )
            )
        }
        this.addTaskGroup(collectTasks)

        // 增量计算
        if (dependencyContainer.count > 0) {
            val task: ComputingTask = StandardComputingTask(this)
            this.addTask(task)
        }

        // 多维度聚合
        if (!multiAggUnits.isEmpty()) {
            // Its result is either null or a size; only null versus non-null is used here.
            val smallTargetSize =
                computingLevel.isMultiAggUnitsSmallTargetMode(cube)

            // A non-null value selects small-target mode. Here keys can be compared as longs
            // through the converter taken from the computing level. It encodes only the members
            // of the multi-dimension targets, so it is left off when other units share the
            // comparer for their target list.
            if (smallTargetSize != null) {
                val targetKeyComparer = ctx.targetKeyComparer
                if (targetKeyComparer is TargetKeyEqualityComparer && dependencyContainer.count == 0) {
                    targetKeyComparer.converter = computingLevel.getLongConverter(cube)
                }

                // 小目标模式
                val multiAggTasks =
                    ArrayList<ComputingTask>()
                // 判断目标存在性
                for (mUnit: MultiDimensionAggComputingUnit in multiAggUnits) {
                    // Small-target tasks get the cube workspace and main measure directly, while
                    // the V2 tasks below also get this workspace.
                    val task: ComputingTask =
                        ExistTargetMultiDimensionComputingTask(
                            cubeWorkspace, filter, mUnit, mainMeasure
                        )
                    multiAggTasks.add(task)
                }
                // Existence tasks form a group ahead of the aggregation group, so every target is
                // checked before any aggregation starts.
                this.addTaskGroup(multiAggTasks)
                // 聚合
                multiAggTasks.clear()
                for (mUnit: MultiDimensionAggComputingUnit in multiAggUnits) {
                    val task: ComputingTask = AggMultiDimensionComputingTask(
                        cubeWorkspace, filter, mUnit,
                        mainMeasure
                    )
                    multiAggTasks.add(task)
                }
                this.addTaskGroup(multiAggTasks)
            } else {
                // 普通聚合
                val multiAggTasks =
                    ArrayList<ComputingTask>()
                // 判断目标存在性
                for (mUnit: MultiDimensionAggComputingUnit in multiAggUnits) {
                    val task: ComputingTask =
                        ExistTargetMultiDimensionComputingTaskV2(
                            this, cubeWorkspace, filter,
                            mUnit
                        )
                    multiAggTasks.add(task)
                }
                this.addTaskGroup(multiAggTasks)
                // 聚合
                multiAggTasks.clear()
                for (mUnit: MultiDimensionAggComputingUnit in multiAggUnits) {
                    val task: ComputingTask = AggMultiDimensionComputingTaskV2(
                        this, cubeWorkspace,
                        filter, mUnit, mainMeasure
                    )
                    multiAggTasks.add(task)
                }
                this.addTaskGroup(multiAggTasks)
            }
        }
    }

    /**
     * One writer with IgnoreDefaultValueStrategy receives, in order, the merged multi-dimension
     * result, the shared aggregation lists and the shared target lists.
     */
    fun copyTempCubeDataToMainCube() {
        val measureValues =
            SingleMeasureValues(this.cube.measures.count, mainMeasure.position)
        // The strategy holds the same holder, so it sees the value write has just set.
        val strategy = IgnoreDefaultValueStrategy(measureValues)
        cubeWorkspace.createWriter(strategy).use { writer ->
            try {
                if (_multiAggResult != null) {
                    val aggResultItr = MapEntryIterator(_multiAggResult!!.iterator())
                    this.write(writer, aggResultItr, measureValues)
                }
                // The aggregation lists are flushed before the first poll, and the poll index is
                // reset before the target lists are polled.
                sharedResourceContainer.flushAggResultList()
                var aggResultList: MutableListAggResult? =
                    sharedResourceContainer.pollSubAggTargetList()
                while (aggResultList != null) {
                    this.write(writer, aggResultList.iterator(), measureValues)
                    aggResultList = sharedResourceContainer.pollSubAggTargetList()
                }
                sharedResourceContainer.resetPollIndex()
                var res: MutableLinkedListFactorRow? = sharedResourceContainer.pollSubTargetList()
                while (res != null) {
                    this.write(writer, res.iterator(), measureValues)
                    res = sharedResourceContainer.pollSubTargetList()
                }
                // Write-lock entry time is the end of compute plus the writer's reported lock
                // time.
                commandContext?.setTimeState(
                    CommandExecuteState.enterWriteLock,
                    (_exitQueryLockTime + writer.writeLockTime)
                )
                commandContext?.setState(CommandExecuteState.resultCount, _resultCount)
            } finally {
                // The writer is forced and the transaction version recorded even when writing
                // throws.
                ParallelTaskManager.begin().use { task -> writer.force() }
                commandContext?.updateTransactionVersion(writer.transactionId)
            }
        }
        commandContext?.setTimeState(CommandExecuteState.exitWriteLock)
    }

    /**
     * Stops at the end of the items or once the continue token refuses.
     */
    private fun write(
        writer: IInputRowWriter, items: IComputingResultIterator,
        measureValues: SingleMeasureValues
    ) {
        while (items.next() && continueToken.canContinue()) {
            val rowIndex = items.mainCubeRowIndex
            val measureValue = items.targetValue
            measureValues.mainMeasureValue = measureValue
            // A row index of -1 is added, any other negative index is added or updated by key, and
            // zero or more updates that row; e.g. -1 gives add, -3 gives addOrUpdate, 5 gives
            // update(5).
            if (rowIndex < 0) {
                if (rowIndex == -1L) {
                    _resultCount++
                    writer.add(items.targetKey, measureValues)
                } else {
                    // 新增或更新
                    _resultCount++
                    writer.addOrUpdate(items.targetKey, measureValues)
                }
            } else {
                // update
                _resultCount++
                writer.update(rowIndex, measureValues)
            }
        }
    }

    /**
     * Sum of lockTime over the chain; task lock times 3 and 5 give 8.
     */
    private val queryLockTime: Long
        get() {
            var result: Long = 0
            var task = _startTask
            while (task != null) {
                result += task.lockTime
                task = task.nextTask
            }
            return result
        }

    /**
     * A repeated call does nothing; only the shared container is closed here.
     */
    override fun close() {
        if (!_isClosed) {
            _isClosed = true
            sharedResourceContainer.close()
        }
    }

    /**
     * Decides writes from the main measure value held in the shared holder.
     */
    private class IgnoreDefaultValueStrategy(var measureValue: SingleMeasureValues) :
        IAddOrUpdateStrategy<IMeasureValues> {

        /**
         * Rows whose main value is a default value are not added.
         */
        override fun canAdd(): Boolean {
            return !(OperateUtils.isDefaultValue(measureValue.mainMeasureValue))
        }

        override val supportModifiedValue: Boolean
            get() = true

        /**
         * When the new main value equals the stored one, the holder's main value is set to
         * undefined; newValue is returned as given.
         */
        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
            val oldMeasure = current[measureValue.mainMeasureIndex]
            if (OperateUtils.valueEquals(measureValue.mainMeasureValue, oldMeasure)) {
                measureValue.mainMeasureValue = undefined
            }
            return newValue
        }
    }

    /**
     * Order matters: the context comes before the shared container, and the comparer, the full
     * units and the worker resources are all set before initTasks, which reads the comparer and
     * units.
     */
    init {
        ctx = ComputingContext(cubeWorkspace, mainDimension, mainMeasure)
        sharedResourceContainer =
            SharedComputingResourceContainer(ctx, resourcePool)
        dependencyContainer = computingLevel.createDependencyMapperContainer()
        multiAggUnits = computingLevel.multiAggUnits
        workerCount = defaultWorkerCount
        commandContext = OlapContext.tryGetContext(CommandContext::class.java)
        continueToken = CancellableToken.getContinueToken()

        // 收集全量计算单元
        var i = 0
        val count = computingLevel.count
        while (i < count) {
            val unit = computingLevel.get(i)
            if (unit.computeMode == ComputeMode.Full) {
                fullUnits.add(unit)
            }
            i++
        }

        // Built from the cube dimensions and filter; initTasks may later give it a long converter.
        ctx.targetKeyComparer =
            TargetKeyEqualityComparer.buildFromFilter(
                cube.dimensions,
                computingLevel.filter
            )
        // Every entry is created by the shared container, one per worker.
        this._privateResources = Array<ComputingResourceContainer>(
            this.workerCount
        ) { sharedResourceContainer.createComputingResource() }

        initTasks()

        // 预创建共享资源
        if (dependencyContainer.count > 0) {
            // Reading the property is the whole effect; it is done only when dependency units
            // exist, and the line below only when aggregation units exist.
            sharedResourceContainer.targetList
        }
        if (!multiAggUnits.isEmpty()) {
            sharedResourceContainer.aggResultList
        }
    }
}
