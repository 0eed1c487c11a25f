/*
 * Holds the shared state for one cube recovery. It opens the cube workspace at cubePath on the
 * first lookup, indexes its sub-workspaces by partition key, and runs submitted work on a fixed
 * thread pool. Callers submit work with subTask, block with waitTasks, and close the context to
 * stop the pool and release the workspace.
 */
package kd.bos.olapServer.backup

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.min

import kd.bos.olapServer.common.ICancellable
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.common.availableProcessors
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace

class RecoveryContext(val cubePath: String) : Closeable {
    /**
     * Keys come from BackupConstant.getPartitionKey, and a later sub-workspace with the same key
     * replaces an earlier one.
     */
    private val realWorkspaceMap = HashMap<String, AbstractCubeWorkspace>()
    private var _cubeWorkspace: CubeWorkspace? = null

    private fun initRealWorkspaceMap(workspace: CubeWorkspace) {
        val subWorkspaces = workspace.subWorkspaces
        while (subWorkspaces.hasNext()) {
            val realWorkspace = subWorkspaces.next()
            this.realWorkspaceMap[BackupConstant.getPartitionKey(realWorkspace)] = realWorkspace
        }
    }

    fun getRealWorkspace(partitionName: String): AbstractCubeWorkspace {
        // The cube workspace is opened lazily on first access
        if (_cubeWorkspace == null) {
            val workspace = CubeWorkspace(cubePath)
            _cubeWorkspace = workspace
            initRealWorkspaceMap(workspace)
        }
        // An unknown partition name makes !! throw NullPointerException.
        return realWorkspaceMap[partitionName]!!
    }

    private val _tasks = ArrayList<Future<*>>()
    private val _executor: ExecutorService
    private var _isClosed = false

    init {
        // getThreadSize runs while realWorkspaceMap is still empty, so the pool gets
        // min(availableProcessors, 8) threads. For example, a 16-core machine gets 8 threads and a
        // 4-core machine gets 4.
        this._executor = Executors.newFixedThreadPool(getThreadSize())
    }

    private fun getThreadSize(): Int {
        val partitionSize = realWorkspaceMap.size
        return if (partitionSize > 0) min(partitionSize, availableProcessors) else min(availableProcessors, 8)
    }

    fun subTask(task: () -> Unit) {
        // The caller's context is captured because the pool thread does not share it. Each task
        // runs in a new context built from it, and the exception handler passes a failure to any
        // ICancellable in that context.
        val mainOlapContext = OlapContext.getCurrentContext()
        val future = this._executor.submit {
            OlapContext.newContext(mainOlapContext, {
                task.invoke()
            }) { ex ->
                val cancellable = OlapContext.tryGetContext(ICancellable::class.java)
                cancellable?.cancel(ex)
            }
        }
        this._tasks.add(future)
    }

    fun waitTasks() {
        // Futures are awaited in submission order, and get rethrows a task failure as
        // ExecutionException, which ends the wait early.
        for (task in this._tasks) {
            task.get()
        }
    }

    override fun close() {
        // Repeated calls do nothing. The flag is set only after shutdown, the wait of up to five
        // seconds and the workspace close have all returned.
        if (this._isClosed) return

        this._executor.shutdown()
        this._executor.awaitTermination(5, TimeUnit.SECONDS)
        this._cubeWorkspace?.close()
        this._isClosed = true
    }
}
