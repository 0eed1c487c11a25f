/*
 * Runs several tasks as one task. It forwards onStarting, executeJob and close to each child in
 * array order and reports their summed lockTime.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer

class GroupComputingTask(
    private val tasks: Array<ComputingTask>
) : ComputingTask() {
    override fun onStarting() {
        for (t in tasks) {
            t.onStarting()
        }
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        for (t in tasks) {
            // Calls each child's executeJob rather than its executeJobCore.
            t.executeJob(res, ctx)
        }
    }

    override fun closeCore() {
        for (t in tasks) t.close()
    }

    override val lockTime: Long get() = tasks.sumOf { it.lockTime }
}
