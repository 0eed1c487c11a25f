/*
 * Runs a background thread that reads redo pages in order and routes each record. Data records go
 * into per-cube queues that pooled jobs drain. DDL parts are merged per cube until complete, and
 * cube-recover records are replayed inline. DDL for cube id 0 first waits for every tracked job,
 * so no pooled replay overlaps it. A finished job marks its cube in especial, and dealEspecial
 * later replays that cube's leftover queue on the coordinator thread.
 */
package kd.bos.olapServer.replication

import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer.common.availableProcessors
import kd.bos.olapServer.computingEngine.thread.DefaultThreadFactory
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * 重做协调者： 读取重做页，分发重做记录并处理DDL记录。
 * @param olap
 * */
internal class ReplayCoordinator(internal val olap: OlapWorkspace,
                        LSNContext: SlaveLSNContext,
                        path: String,
                        private val delayTimeStat: TimeStatQueue?) : Thread(ReplayCoordinator::class.java.name) {

    private val redoFile = ReadedRedoFile(path, LSNContext)
    /**
     * Cleared by close; after that the loop keeps running only while DDL parts are still pending.
     */
    @Volatile private var enable = true

    /**
     * Set by the coordinator and by pool jobs; once true, the run loop exits at its next check.
     */
    var isError = false
        private set

    /**
     * Keyed by cube id; holds the consolidated DDL parts read so far until the part marked
     * isEofDDL arrives.
     */
    private var UnCompleteDdlRecords = HashMap<Int, IRedoRecord>()

    /**
     * Cube ids whose pool job has finished; dealEspecial replays what is left in their queues and
     * removes the mark.
     */
    internal val especial = ConcurrentHashMap<Int, Boolean>()
    /**
     * Only the latest future per cube is kept, since a later submit for the same cube replaces it.
     */
    private val joinJobs = HashMap<Int, Future<Unit>>()

    /**
     * True while waiting for pages and after the thread ends; false while a page is processed.
     */
    val isFinished = AtomicBoolean()

    /**
     * Fixed pool of four threads per processor with an unbounded queue; core threads also expire
     * after 5 seconds idle.
     */
    private val executor = ThreadPoolExecutor(availableProcessors * 4, availableProcessors * 4, 5L, TimeUnit.SECONDS,
            LinkedBlockingQueue(), DefaultThreadFactory("replayRedoThread-")).apply { allowCoreThreadTimeOut(true) }

    override fun run() {
        var count = 0
        isFinished.set(false)
        try {
            while ((enable || UnCompleteDdlRecords.size > 0) && !isError) {
                //剩余空间不足时停止重做
                if(olap.checkExecuteByFreeSpace() <= 5120L){
                    isError = true
                    break
                }
                if(redoFile.hasNext()) {
                    isFinished.set(false)
                    val page = redoFile.next()
                    if(delayTimeStat != null)
                    {
                        // The stat's end moves to each page's LSN as soon as the page is read.
                        delayTimeStat.end = page.pageLSN
                    }
                    while (page.hasNext()) {
                        val record = page.next()
                        // Record types other than these three are skipped.
                        when (record.redoType) {
                            RedoType.METADATA -> dealDDLRecord(record as IDDLRecord)
                            RedoType.INSERT, RedoType.UPDATE -> dispatch(record)
                            RedoType.CubeRecover -> dealCubeRecoverRecord(record as ICubeRecoverRecord)
                            else -> {
                            }
                        }
                        // Every 104,857,600 records, leftover queues are drained even while pages
                        // keep arriving.
                        if (++count == dealEspecialInterval) {
                            dealEspecial()
                            count = 0
                        }
                    }
                }else{
                    // With no page available, the coordinator drains leftover queues, marks itself
                    // finished and polls again after 10 ms.
                    dealEspecial()
                    count = 0
                    isFinished.set(true)
                    Thread.sleep(10)
                }
            }

            // Final drain, so records queued after the last job finished are still replayed.
            dealEspecial()
        } catch (e: Throwable) {
            isError = true
            ReplicationManager.logger.error(e) { "重做线程 异常退出。" }
            throw e
        } finally {
            // Waits for running replay jobs before the redo file is closed.
            executor.shutdown()
            executor.awaitTermination(60, TimeUnit.DAYS)
            redoFile.close()
            isFinished.set(true)
        }
    }

    /**
     * Failures here only set isError; they are neither logged nor rethrown.
     */
    private fun dealCubeRecoverRecord(record: ICubeRecoverRecord) {
        try {
            record.replayCubeRecover(olap)
        }
        catch (ex: Exception){
            isError = true
        }
    }

    /**
     * Example: parts A (not last) then B (last) for cube 7. A is stored, then B.consolidate(A) is
     * stored, queued on cube 7 and removed. Cube id 0 goes to execDDL instead.
     */
    private fun dealDDLRecord(record: IDDLRecord) {
        var ddlRecord = UnCompleteDdlRecords[record.cubeId]
        if (ddlRecord == null) {
            if (record.isEofDDL) {
                if (record.cubeId == 0) execDDL(record)
                else dispatch(record)
            }
            else {
                UnCompleteDdlRecords[record.cubeId] = record
            }
        }
        else {
            ddlRecord = record.consolidate(ddlRecord)
            UnCompleteDdlRecords[record.cubeId] = ddlRecord

            if (!record.isEofDDL) return

            if (record.cubeId == 0) execDDL(ddlRecord)
            else dispatch(ddlRecord)
            UnCompleteDdlRecords.remove(record.cubeId)
        }
    }

    private fun dispatch(record: IRedoRecord) {
        val cubeWorkspace = olap.getCubeWorkspaceByCubeId(record.cubeId)
        //更新动作，若队列中积压大于设定值，则阻塞消费线程
        while (cubeWorkspace.replayRedo.recordQueue.size > maxRedoQueueSize) {
            // Waits by draining marked cubes itself until the backlog is 4096 or fewer.
            dealEspecial()
        }
        cubeWorkspace.replayRedo.recordQueue.add(record)
        // A job starts only when tryLatch succeeds; otherwise the record waits for whoever holds
        // the latch.
        if (cubeWorkspace.replayRedo.tryLatch()) {
            val job = submit {
                try {
                    val replayer = RedoReplayer(cubeWorkspace, olap)
                    cubeWorkspace.metadataLock.enterRead { replayer.executeJob(true) }
                }
                catch (e:Exception){
                    isError = true
                    ReplicationManager.logger.error(e) { "重做子线程，cube: ${cubeWorkspace.metadata.name}(${cubeWorkspace.cubeId})， 异常退出。" }
                    throw e
                }
                finally {
                    // The cube is marked before the latch is released, so records added while the
                    // job was ending reach dealEspecial.
                    synchronized(especial)
                    {
                        especial.put(record.cubeId, true)
                    }
                    cubeWorkspace.replayRedo.unLatch()
                }
            }
            joinJobs.put(record.cubeId, job)
        }
    }

    /**
     * Waits for every tracked job (get rethrows a job failure as ExecutionException), drains
     * leftovers, then applies the DDL.
     */
    private fun execDDL(record: IDDLRecord) {
        joinJobs.values.forEach { it.get() }
        joinJobs.clear()
        dealEspecial()
        record.replayDDL(olap)
    }

    /**
     * A cube missing from the workspace loses its mark. Otherwise, if the latch is free and the
     * queue is non-empty, the queue is replayed synchronously and the mark removed; an empty queue
     * keeps its mark.
     */
    private fun dealEspecial() {

        for(i in especial)
        {
            val cubeId = i.key.toInt();
            val cubeWorkspace = olap.tryGetByCubeId(cubeId);
            if (cubeWorkspace == null)
            {
                especial.remove(cubeId);
            }
            else
            {
                if (cubeWorkspace.replayRedo.tryLatch()) {
                    if(cubeWorkspace.replayRedo.recordQueue.size > 0) {
                        val logger = ReplicationManager.logger
                        if(logger.isInfoEnabled) logger.logger.info("dealspecial cubeid $cubeId redoqueue size:${cubeWorkspace.replayRedo.recordQueue.size}");
                        val replayer = RedoReplayer(cubeWorkspace, olap);
                        replayer.executeJob(false);
                        especial.remove(cubeId)
                    }
                    cubeWorkspace.replayRedo.unLatch();
                }
            }
        }
    }

    override fun start() {
        enable = true
        super.start()
    }

    fun close() {
        enable = false
        // run has already shut the executor down and closed the file by the time join returns.
        join()
        executor.shutdown()
        redoFile.close()
    }

    /**
     * Wrapping the lambda in Callable makes the Future carry the task's result.
     */
    fun <T> submit(task: () -> T): Future<T> {
        class TaskCall(private val task: () -> T) : Callable<T> {
            override fun call(): T {
                return task()
            }
        }
        return executor.submit(TaskCall(task))
    }

    companion object {

        private val dealEspecialInterval = 1024 * 1024 * 100
        private val maxRedoQueueSize = 4096
    }
}
