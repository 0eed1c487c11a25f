/*
 * Runs one multidimensional aggregation unit and streams its results into the shared aggregation
 * result list. Each source row key is expanded by the mapper's iterator into steps, and each step
 * carries an operator that fixes the sign of the row value. Steps that yield a default value, or
 * whose key fails validFilter, are skipped. The rest are appended to the writer as AggResult
 * entries. When the loop ends, the step count is added to the context and the writer is flushed,
 * and any exception is rethrown wrapped with the unit.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.tempStorages.AggResult
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

internal class AggMultiDimensionComputingTaskV2(
    private val computingWorkspace: ComputingWorkspace,
    cubeWorkspace: CubeWorkspace,
    filter: DimensionFilterCollection,
    unit: MultiDimensionAggComputingUnit,
    mainMeasure: Measure
) : AggMultiDimensionComputingTask(cubeWorkspace, filter, unit, mainMeasure) {


    /**
     * The reader is closed by use, but the writer is only flushed, and only on the normal path.
     */
    override fun executeJobCore(
        res: ComputingResourceContainer,
        ctx: ComputingContext
    ) {
        try {
            val tempCubeWriter = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()
            val (queryReader, source) = createSource()
            queryReader.use {
                val seqBuilder = mapper.createMapRowIteratorBuilder()
                val continueToken = CancellableToken.getContinueToken()
                // This value is never reassigned, so every AggResult written by this task carries
                // the same -2.
                var targetKeyIndexAtMainCube = -2L
                var factorCount = 0L
                // If cancellation is requested, the loop stops early but still adds the partial
                // count and flushes what was written.
                while (source.next() && continueToken.canContinue()) {
                    val currentRow = source.current
                    val targetItr = seqBuilder.createIterator(currentRow.key)
                    while (targetItr.next()) {
                        // The count includes steps that are later skipped as default values or
                        // filtered out.
                        factorCount++
                        val measureValue = when (targetItr.operator) {
                            // Only PLUS and SUBTRACT are accepted: PLUS passes the value through
                            // OperateUtils.plus and SUBTRACT negates it, while any other operator
                            // aborts the whole task through the catch below.
                            AggOperators.PLUS -> OperateUtils.plus(currentRow.value)
                            AggOperators.SUBTRACT -> OperateUtils.negate(currentRow.value)
                            else -> throw NotSupportedException("not support " + targetItr.operator)
                        }

                        if (OperateUtils.isDefaultValue(measureValue))
                            continue

                        // The filter is tested after the value check, against currentRow.key as it
                        // stands after the iterator step.
                        if (!validFilter.match(currentRow.key as IDimensionKeys))
                            continue

                        // The array is copied so the stored key does not share storage with
                        // currentRow.key, whose array can change for later steps and rows.
                        val currentRowKey = SimpleRowKey(cube,currentRow.key.array.copyOf())


                        tempCubeWriter.add(
                            AggResult(
                                measureValue,
                                currentRowKey,
                                targetKeyIndexAtMainCube
                            )
                        )
                    }
                }
                ctx.factorCount.addAndGet(factorCount)
                tempCubeWriter.flush()
            }
        } catch (ex: Exception) {
            // The failing unit and the original message are attached to the rethrown exception.
            throw Res.getRuntimeException(Res.computingTaskException_1, ex, unit, ex.message)
        }
    }

}
