package kd.bos.olapServer.computingEngine.batchTasks

import java.io.Closeable

import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.OlapThreadPoolExecutor

/**
 * One step of a computing run. The calling thread and the pool workers started for it call
 * executeJob on the same task at once; each run of executeJobCore takes work from the task's shared
 * source until none is left, so once any run returns the task has no jobs left to hand out.
 * Tasks are chained through nextTask and run one after another.
 */
abstract class ComputingTask : Closeable {
    companion object {
        /**
         * Shared by all computing runs: extra workers of a task and the merges of temp cubes.
         */
        val executor = OlapThreadPoolExecutor("ComputingThread-")
    }

    @Volatile
    private var _isClosed = false

    @Volatile
    private var _hasSomeJobs = true

    val isClosed: Boolean
        get() = _isClosed

    /**
     * False once a run of executeJobCore has returned or the task is closed, so no further worker
     * is started for it.
     */
    val hasSomeJobs: Boolean
        get() = _hasSomeJobs && !_isClosed

    var nextTask: ComputingTask? = null

    open val lockTime: Long
        get() = 0

    open val name: String
        get() = javaClass.simpleName

    /**
     * Runs on the calling thread before any job of the task.
     */
    open fun onStarting() {
    }

    protected abstract fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext)

    /**
     * A thread that comes after the work is used up returns at once.
     */
    fun executeJob(res: ComputingResourceContainer, ctx: ComputingContext) {
        // Checked only on entry; a thread already inside keeps running until the shared work is
        // used up.
        if (!hasSomeJobs) return
        try {
            executeJobCore(res, ctx)
        } finally {
            // Cleared even when executeJobCore throws, so no further worker starts after a
            // failure.
            _hasSomeJobs = false
        }
    }

    protected open fun closeCore() {
    }

    override fun close() {
        // The flag flips under the lock so closeCore runs once even when close is called
        // concurrently; closeCore itself runs outside the lock.
        val needClose = synchronized(this) {
            if (_isClosed) false else {
                _isClosed = true
                true
            }
        }
        if (needClose) closeCore()
    }
}
