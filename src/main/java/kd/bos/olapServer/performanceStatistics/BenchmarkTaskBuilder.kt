/*
 * Runs a fixed sequence of benchmarks against a temporary database directory and saves the
 * measured throughputs as JSON. The constructor checks free disk space outside unit-test mode,
 * then creates the temp path, data provider, context and the shared BenchmarkThroughput record.
 * run drives the stages in a fixed order: write, update, query, aggregate computing, fel
 * computing, CPU, memory and IO. Before each stage it sets a CommandExecuteState on ctx, and each
 * stage fills its own fields of the throughput record. Single-thread figures average six trials
 * with the extremes dropped; multi-thread figures sum one copy per processor, and close releases
 * the provider and deletes the temp directory.
 */
package kd.bos.olapServer.performanceStatistics

import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ICancellable
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.common.availableProcessors
import kd.bos.olapServer.server.OlapSession
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res
import kotlin.concurrent.thread

internal class BenchmarkTaskBuilder(val rootPath: String, databasePath: String, private val onlyUnitTest: Boolean) : Closeable {
    /**
     * Rows written by the write stage: 500,000 in unit-test mode, 60,000,000 otherwise;
     * updateCount has the same role for the update stage.
     */
    private val dataCount = if (onlyUnitTest) 500000L else 6000_0000L //写入数据量
    private val updateCount = if (onlyUnitTest) 100000L else 3000_0000L //更新数据量
    private val smallDataCount = if (onlyUnitTest) 36 else 36 * 10000 //小数据操作
    private val bigDataCount = if (onlyUnitTest) 360 else 360 * 10_0000 //数据量大的操作，保证多线程下可并行
    /**
     * 32 GiB, that is 34,359,738,368 bytes; compared with the free space of databasePath only when
     * onlyUnitTest is false.
     */
    private val needSpaceSize = 32L * 1024 * 1024 * 1024
    private val benchmarkRootPath: String
    private val dataProvider: BenchmarkDataProvider
    internal val ctx: BenchmarkContext
    /**
     * Taken from ctx in init; every stage writes one or two of its fields, and saveResult
     * serializes the whole object.
     */
    private val benchmarkThroughput: BenchmarkThroughput
    /**
     * The provider is closed before the directory it was built on is deleted, and the end state is
     * set last so observers see it only after cleanup.
     */
    override fun close() {
        dataProvider.close()
        FileTools.deleteDir(File(benchmarkRootPath))
        ctx.setTimeState(BenchmarkTaskBuilder.endTask)
    }

    /**
     * Stages run strictly in sequence and share ctx; the provider is closed once the data stages
     * finish because the CPU, memory and IO stages do not use it. If any stage throws, saveResult
     * is never reached and no profile file is written.
     */
    fun run(session: OlapSession?) {
        session?.context = ctx

        writeBenchmarkTask()
        updateBenchmarkTask()
        queryBenchmarkTask()
        aggComputingBenchmarkRunTask()
        felComputingBenchmarkRunTask()
        dataProvider.close()

        cpuRunBenchmarkTask()
        memoryRunBenchmarkTask()
        ioRunBenchmarkTask()

        saveResult()
    }

    private fun saveResult() {
        ctx.setTimeState(BenchmarkTaskBuilder.writeResult)
        // The result lands in rootPath/olaplogs/profile/benchmark.profile, and the directory is
        // created first if it is missing.
        val dirPath = Paths.get(rootPath, "olaplogs", "profile").toString()
        FileTools.autoMakeDir(dirPath)
        val s = JsonHelper.mapper.writeValueAsString(benchmarkThroughput)
        FileTools.writeToFile(s, Paths.get(dirPath, "benchmark.profile").toString())
    }

    private fun writeBenchmarkTask() {
        ctx.setTimeState(BenchmarkTaskBuilder.writeCube)
        val cubeBenchmarkTask = CubeBenchmarkTask(Res.cubeBenchmarkTaskName, ctx, dataCount)
        // Measured as a single timed trial with one execution, not the six-trial average the other
        // stages use.
        benchmarkThroughput.writeTime = measureTaskThroughout(cubeBenchmarkTask, 1)
    }

    private fun updateBenchmarkTask() {
        ctx.setTimeState(BenchmarkTaskBuilder.updateCube)
        val updateBenchmarkTask = UpdateBenchmarkTask(Res.cubeBenchmarkTaskName, ctx, updateCount)
        benchmarkThroughput.updateTime = measureTaskThroughout(updateBenchmarkTask, 1)
    }

    private fun queryBenchmarkTask() {
        val selectCommandInfos = dataProvider.getSelectCommandInfos()
        val taskCount = selectCommandInfos.size
        // Each query command executes this many times per trial, and each trial is repeated six
        // times in measureAverageThroughout.
        val runCount = if (onlyUnitTest) 10 else 200 //一条命令执行的次数
        //单线程
        ctx.setTimeState(BenchmarkTaskBuilder.signThreadSelect)
        benchmarkThroughput.queryThroughput =
            measureAverageThroughout(taskCount, runCount) { i ->
                QueryBenchmarkTask(
                    Res.queryBenchmarkTaskName,
                    selectCommandInfos[i],
                    ctx
                )
            }

        //多线程
        ctx.setTimeState(BenchmarkTaskBuilder.multiThreadSelect)
        // Every processor thread runs the whole query suite, and the per-thread averages are
        // summed, so this figure grows with the thread count.
        benchmarkThroughput.multiQueryThroughput = commandMultiThread {
            measureAverageThroughout(taskCount, runCount) { i ->
                QueryBenchmarkTask(
                    Res.queryBenchmarkTaskName,
                    selectCommandInfos[i],
                    ctx
                )
            }
        }
    }

    /**
     * Integer mean of the per-command averages; an empty command list makes the division throw
     * ArithmeticException.
     */
    private fun measureAverageThroughout(taskCount: Int, runCount: Int, createTask: (Int) -> BenchmarkTask): Long {
        var throughput: Long = 0
        for (i in 0 until taskCount) {
            val task = createTask(i)
            throughput += measureAverageThroughout(task, runCount)
        }
        return throughput / taskCount
    }

    /**
     * One task is created per processor on the calling thread, and each worker runs inside the
     * caller's OlapContext. All threads are started before any is joined. The first failure is
     * kept and rethrown after every join. Later failures are dropped, and each one cancels the
     * context's ICancellable so the other workers' continue tokens stop further executions.
     */
    private fun <T> commandMultiThread(createTask: () -> T, action: (T) -> Long): Long {
        val threadArray = ArrayList<Thread>()
        val multiThroughout = AtomicLong()
        // Written by worker threads under the builder's lock and read only after join, which makes
        // the write visible to the calling thread.
        var exception: Exception? = null
        for (i in 0 until availableProcessors) {
            val task = createTask()
            val olapContext = OlapContext.getCurrentContext()
            val t1 = thread(start = false) {
                OlapContext.newContext(olapContext , {
                    val throughout = action(task)
                    multiThroughout.addAndGet(throughout)
                }, { e ->
                    synchronized(this@BenchmarkTaskBuilder) {
                        if (null == exception) {
                            exception = e
                        }
                    }
                    //取消所有任务
                    OlapContext.tryGetContext(ICancellable::class.java)?.cancel(e)
                })
            }
            threadArray.add(t1)
        }
        threadArray.forEach { t -> t.start() }
        threadArray.forEach { t -> t.join() }
        exception?.let { throw it }
        return multiThroughout.get()
    }

    /**
     * Overload for actions that need no per-thread object; the placeholder Any is created and
     * ignored.
     */
    private fun commandMultiThread(action: () -> Long): Long {
        return commandMultiThread({ Any()}, { action() })
    }

    private fun aggComputingBenchmarkRunTask() {
        val computingCommandInfos = dataProvider.getComputingCommandInfos()
        val taskCount = computingCommandInfos.size
        val runCount = if (onlyUnitTest) 10 else 200

        //单线程
        ctx.setTimeState(BenchmarkTaskBuilder.singleThreadAggComputing)
        benchmarkThroughput.aggComputingThroughput =
            measureAverageThroughout(taskCount, runCount) { i ->
                ComputingBenchmarkTask(
                    Res.computingBenchmarkTaskName,
                    computingCommandInfos[i],
                    ctx
                )
            }

        //多线程
        ctx.setTimeState(BenchmarkTaskBuilder.multiThreadAggComputing)

        benchmarkThroughput.multiAggComputingThroughput = commandMultiThread{
            measureAverageThroughout(taskCount, runCount) { i ->
                ComputingBenchmarkTask(
                    Res.computingBenchmarkTaskName,
                    computingCommandInfos[i],
                    ctx
                )
            }
        }
    }

    private fun felComputingBenchmarkRunTask() {
        val computingCommandInfos = dataProvider.getComputingFelCommandInfos()
        val taskCount = computingCommandInfos.size
        val runCount = if (onlyUnitTest) 10 else 200

        //单线程
        ctx.setTimeState(BenchmarkTaskBuilder.singleThreadFelComputing)
        benchmarkThroughput.felComputingThroughput =
            measureAverageThroughout(taskCount, runCount) { i ->
                ComputingBenchmarkTask(
                    Res.computingBenchmarkTaskName,
                    computingCommandInfos[i],
                    ctx
                )
            }

        //多线程
        ctx.setTimeState(BenchmarkTaskBuilder.multiThreadFelComputing)
        benchmarkThroughput.multiFelComputingThroughput = commandMultiThread{
            measureAverageThroughout(taskCount, runCount) { i ->
                ComputingBenchmarkTask(
                    Res.computingBenchmarkTaskName,
                    computingCommandInfos[i],
                    ctx
                )
            }
        }
    }


    private fun cpuRunBenchmarkTask() {
        val task = RunLengthBenchmarkTask(Res.multiCPUBenchmarkTaskName, ctx, smallDataCount, true, smallDataCount.toLong())
        val taskList = ArrayList<RunLengthBenchmarkTask>()
        taskList.add(task)
        //单线程
        ctx.setTimeState(BenchmarkTaskBuilder.singleThreadCPU)
        benchmarkThroughput.cpuThroughput = measureAverageThroughout(task, 1)

        //多线程
        ctx.setTimeState(BenchmarkTaskBuilder.multiThreadCPU)
        // The clones made for the worker threads are appended to taskList, so the next line closes
        // the original and every clone.
        benchmarkThroughput.multiCPUThroughput = multiThread(task, 1, taskList)
        taskList.forEach { t -> t.close() } //统一关闭所有任务
    }

    /**
     * Units per second, e.g. 120,000 units in 500,000,000 ns gives 120,000 * 1e9 / 5e8 = 240,000.
     * A time of zero throws ArithmeticException, and counts above about 9.2e9 overflow the
     * multiplication.
     */
    private  fun computingThroughput(time: Long, dataCount: Long) = dataCount * 1_000_000_000 / time

    private fun ioRunBenchmarkTask() {
        val ioTask = IOBenchmarkTask(Res.multiIOBenchmarkTaskName, AtomicInteger(), ctx)
        //单线程
        ioTask.use {
            ctx.setTimeState(BenchmarkTaskBuilder.singleThreadIO)
            // The original task is measured single-threaded, then each worker thread gets its own
            // clone; use closes the original when both phases end.
            benchmarkThroughput.ioOrderThroughput = measureAverageThroughout(ioTask, 1)

            //多线程
            ctx.setTimeState(BenchmarkTaskBuilder.multiThreadIO)
            benchmarkThroughput.multiIoOrderThroughput = commandMultiThread ({ ioTask.clone()}, {
                newTask -> measureAverageThroughout(newTask, 1)
            })
        }
    }

    private fun memoryRunBenchmarkTask() {
        val task = RunLengthBenchmarkTask(Res.multiMemoryBenchmarkTaskNmae, ctx, bigDataCount, false, bigDataCount.toLong(), true)
        val taskList = ArrayList<RunLengthBenchmarkTask>()
        taskList.add(task)
        try {
            //单线程
            ctx.setTimeState(BenchmarkTaskBuilder.singleThreadRandomMemory)
            benchmarkThroughput.memoryRandomThroughput = measureAverageThroughout(task, 1)

            //多线程
            ctx.setTimeState(BenchmarkTaskBuilder.multiThreadRandomMemory)
            benchmarkThroughput.multiMemoryRandomThroughput = multiThread(task, 1, taskList)

            //单线程
            ctx.setTimeState(BenchmarkTaskBuilder.singleThreadOrderMemory)
            // The ordered variant is cloned from the random task with false, and it is tracked so
            // the finally block closes it.
            val orderTask = task.clone(false)
            taskList.add(orderTask)
            benchmarkThroughput.memoryOrderThroughput = measureAverageThroughout(orderTask, 1)

            //多线程
            ctx.setTimeState(BenchmarkTaskBuilder.multiThreadOrderMemory)
            // Worker clones are made from the original task with isRandom false, so they match
            // orderTask rather than the random variant.
            benchmarkThroughput.multiMemoryOrderThroughput = multiThread(task, 1, taskList, false)
        } finally {
            // Runs even when a stage throws, so the original and every clone made above are always
            // closed.
            taskList.forEach { t ->
                t.close()
            } //统一关闭所有任务
        }
    }

    /**
     * createTask runs on the calling thread before any worker starts, so taskList is only appended
     * to from one thread.
     */
    private fun multiThread(task: RunLengthBenchmarkTask, runCount: Int, taskList: MutableList<RunLengthBenchmarkTask>, isRandom : Boolean = true): Long {
        return commandMultiThread({
            val newTask = task.clone(isRandom)
            taskList.add(newTask) //统一清理
            newTask
        }, {newTask -> measureAverageThroughout(newTask, runCount) })
    }

    private fun measureAverageThroughout(task: BenchmarkTask, runCount: Int): Long {
        val removeHeadAndTail = 2
        // Six trials; the single largest and smallest results are discarded and the remaining four
        // are averaged.
        val totalCount = removeHeadAndTail + 4 //测试6次，去掉最大值和最小值后取平均值
        val dataArray = LongArray(totalCount)

        for (i in 0 until totalCount) {
            dataArray[i] = measureTaskThroughout(task, runCount)
        }

        var maxValue = dataArray[0]
        var minValue = dataArray[0]
        var totalValue = dataArray[0]
        // Example: trials 5, 9, 7, 3, 8, 6 give total 38, max 9, min 3, so the result is (38 - 9 -
        // 3) / 4 = 6. The else-if is enough because max and min both start at the first value.
        for (index in 1 until dataArray.size) {
            val value = dataArray[index]
            totalValue += value
            if (value > maxValue) {
                maxValue = value
            } else if (value < minValue) {
                minValue = value
            }
        }
        return (totalValue - maxValue - minValue) / (dataArray.size - removeHeadAndTail)
    }

    /**
     * One trial: init runs outside the timed window, then runCount executions are timed. The
     * statistic count is added even when a cancelled token skips execute. If the token is already
     * stopped, time stays 0 and computingThroughput divides by zero.
     */
    private fun measureTaskThroughout(task: BenchmarkTask, runCount: Int): Long {
        var time: Long = 0
        var statisticCount: Long = 0
        val continueToken = CancellableToken.getContinueToken()
        if (continueToken.canContinue()) {
            task.init()
            val start = System.nanoTime()
            for (i in 0 until runCount) {
                if (continueToken.canContinue()) {
                    task.execute()
                }
                statisticCount += task.getStatisticCount()
            }
            time = System.nanoTime() - start
        }
        return computingThroughput(time, statisticCount)
    }

    /**
     * States are numbered 1 to 18 in the same order run enters them; allBenchmarkStates lists them
     * after CommandExecuteState.begin, the full progression from start to end.
     */
    companion object {
        val writeCube = CommandExecuteState("writeCube", true, 1)
        val updateCube = CommandExecuteState("updateCube", true, 2)
        val signThreadSelect = CommandExecuteState("signThreadSelect", true, 3)
        val multiThreadSelect = CommandExecuteState("multiThreadSelect", true, 4)
        val singleThreadAggComputing = CommandExecuteState("singleThreadAggComputing", true, 5)
        val multiThreadAggComputing = CommandExecuteState("multiThreadAggComputing", true, 6)
        val singleThreadFelComputing = CommandExecuteState("singleThreadFelComputing", true, 7)
        val multiThreadFelComputing = CommandExecuteState("multiThreadFelComputing", true, 8)
        val singleThreadCPU = CommandExecuteState("singleThreadCPU", true, 9)
        val multiThreadCPU = CommandExecuteState("multiThreadCPU", true, 10)
        val singleThreadRandomMemory = CommandExecuteState("singleThreadRandomMemory", true, 11)
        val multiThreadRandomMemory = CommandExecuteState("multiThreadRandomMemory", true, 12)
        val singleThreadOrderMemory = CommandExecuteState("singleThreadOrderMemory", true, 13)
        val multiThreadOrderMemory = CommandExecuteState("multiThreadOrderMemory", true, 14)
        val singleThreadIO = CommandExecuteState("singleThreadIO", true, 15)
        val multiThreadIO = CommandExecuteState("multiThreadIO", true, 16)
        val writeResult = CommandExecuteState("writeResult", true, 17)
        val endTask = CommandExecuteState("end", true, 18)
        val allBenchmarkStates = arrayOf(
            CommandExecuteState.begin,
            writeCube,
            updateCube,
            signThreadSelect,
            multiThreadSelect,
            singleThreadAggComputing,
            multiThreadAggComputing,
            singleThreadFelComputing,
            multiThreadFelComputing,
            singleThreadCPU,
            multiThreadCPU,
            singleThreadRandomMemory,
            multiThreadRandomMemory,
            singleThreadOrderMemory,
            multiThreadOrderMemory,
            singleThreadIO,
            multiThreadIO,
            writeResult,
            endTask
        )
    }

    /**
     * Runs after the property initializers above, so onlyUnitTest-based counts are already set.
     * The space check happens before any temp directory is created. Integer division truncates the
     * message, e.g. 20.7 GiB free is reported as 20GB.
     */
    init {
        if (!onlyUnitTest) {
            val disk = Paths.get(databasePath).toFile()
            val freeSpace = disk.freeSpace
            if (freeSpace < needSpaceSize) {
                throw Res.getRuntimeException(
                    Res.notEnoughDiskSpace,
                    (freeSpace / (1024 * 1024 * 1024)).toString() + "GB",
                    (needSpaceSize / (1024 * 1024 * 1024)).toString() + "GB"
                )
            }
        }

        // Order matters: the provider is built on the temp path, the context wraps the provider,
        // and the throughput record comes from the context.
        benchmarkRootPath = FileTools.getTempPath(databasePath)
        dataProvider = BenchmarkDataProvider(benchmarkRootPath)
        ctx = BenchmarkContext(dataProvider)
        benchmarkThroughput = ctx.getBenchmarkThroughput()
    }
}
