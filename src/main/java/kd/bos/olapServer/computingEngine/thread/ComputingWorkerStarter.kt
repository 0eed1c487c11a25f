/*
 * Lets a computing task grow its worker count while it runs. Each canContinue poll may submit one
 * more worker using the next unused resource container, spaced at least 100 ms apart. reset must
 * set the task before polling, and waitWorkersAndClose joins the started workers, closes the task
 * and rethrows the first worker failure.
 */
package kd.bos.olapServer.computingEngine.thread

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ICancellable
import kd.bos.olapServer.common.IContinueToken
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingTask

class ComputingWorkerStarter(
        private val ctx: ComputingContext,
        private val _privateResources: Array<ComputingResourceContainer>) : IContinueToken {

    private val parentOlapContext = OlapContext.getCurrentContext()
    private val parentToken = OlapContext.tryGetContext<IContinueToken>(IContinueToken::class.java)
            ?: CancellableToken.getContinueToken()
    /**
     * 100_000_000 ns is 100 ms, the minimum gap before another worker may start.
     */
    private var _timeOutStamp = System.nanoTime() + 100_000_000
    private val jobs = mutableListOf<OlapThreadPoolExecutor.OlapFutureTask<Unit>>()
    /**
     * Starts at 1, so resource 0 is never handed to a started worker, and at most size minus one
     * workers are added per task.
     */
    private var _resIndex = 1

    private val maxWorkerCount = _privateResources.size

    fun reset(task: ComputingTask) {
        this.task = task
        _resIndex = 1
        jobs.clear()
        _timeOutStamp = System.nanoTime() + 100_000_000
    }

    lateinit var task: ComputingTask

    var cex: Exception? = null

    override fun canContinue(): Boolean {
        parentToken.canContinue()
        // Start one more worker when the delay has passed, resources remain and the task still has jobs.
        if (_resIndex < maxWorkerCount
                && System.nanoTime() > _timeOutStamp
                && task.hasSomeJobs) {
            startWorker()
        }
        return true
    }

    private fun startWorker() {
        val res = _privateResources[_resIndex++]
        val currentTask = this.task
        val jobs = jobs
        val job = ComputingTask.executor.submit<Unit> {
            OlapContext.newContext(parentOlapContext, {
                currentTask.executeJob(res, ctx)
            }, { ex ->
                val cancellable = OlapContext.tryGetContext(ICancellable::class.java)
                cancellable?.cancel(ex)
                // The lock on this starter keeps only the first failure, which waitWorkersAndClose
                // rethrows after cancelling through any ICancellable in context.
                synchronized(this) {
                    if (cex == null) {
                        cex = ex
                    }
                }
            })
        }
        jobs.add(job as OlapThreadPoolExecutor.OlapFutureTask<Unit>)
        _timeOutStamp = System.nanoTime() + 100_000_000
    }

    fun waitWorkersAndClose() {
        jobs.forEach { job ->
            if (job.isStarting) {
                job.get()
            }
        }
        task.close()
        cex?.also {
            throw it
        }
    }
}
