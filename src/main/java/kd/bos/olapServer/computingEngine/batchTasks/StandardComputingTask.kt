/*
 * Evaluates a batch of computing targets. Each job repeatedly polls a sub-list from the
 * workspace's shared resource container, runs the unit for each entry with its target key and
 * factors, and writes the result back into that sub-list. onStarting flushes the shared target
 * list before any job polls it. Failures from a unit are rethrown as resource-based runtime
 * exceptions that name the unit.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.tools.Res

internal class StandardComputingTask(private val computingWorkspace: ComputingWorkspace): ComputingTask() {

    override fun onStarting() {
        super.onStarting()
        computingWorkspace.sharedResourceContainer.targetList.flush()
    }

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {

        // Polling continues until the container returns null.
        var targetList = computingWorkspace.sharedResourceContainer.pollSubTargetList()
        val continueToken = CancellableToken.getContinueToken()
        while (targetList !== null) {

            val scope = res.getScope()
            val source = targetList.iterator()
            val units = computingWorkspace.dependencyContainer

            // Cancellation is checked before each entry. On cancel, this sub-list's factorCount is
            // still added, and each later sub-list stops at once.
            while (source.next() && continueToken.canContinue()) {

                val targetKey = source.targetKey

                val unit = units[source.calcUnitId]

                // One scope is reused for all entries, and switch rebinds it to this unit, key and
                // factor values.
                scope.switch(unit, targetKey, source.getFactorArray())
                val targetValue = execute(unit, scope)
                targetList.updateTargetValue(source.index, targetValue)
            }

            ctx.factorCount.addAndGet(targetList.factorCount.toLong())

            targetList = computingWorkspace.sharedResourceContainer.pollSubTargetList()
        }
    }

    private fun execute(unit: IComputingUnit, scope: IComputingScope): Any? =
        try {
            val r = unit.execute(scope)
            // An undefined result is stored as null.
            if(r === undefined) null else r
        }
        catch (ex: ArithmeticException) {
            val message = ex.message
            // A null message, either of the two divide-by-zero messages, and any other message
            // each select a different resource text.
            when(message) {
                null -> throw Res.getRuntimeException(Res.computingTaskException_3, ex, unit)
                "BigInteger divide by zero", "Division by zero" -> throw Res.getRuntimeException(Res.computingTaskException_2, ex, unit)
                else -> throw Res.getRuntimeException(Res.computingTaskException_1, ex, unit, ex.message)
            }
        }
        catch (ex: Exception) {
            throw Res.getRuntimeException(Res.computingTaskException_1, ex, unit, ex.message)
        }

}
