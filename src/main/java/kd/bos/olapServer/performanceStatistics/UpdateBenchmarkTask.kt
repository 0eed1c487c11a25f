/*
 * Measures write speed by writing generated rows into the cube's first measure through a workspace
 * writer. getSequenceBuilder maps each known dimension name to a fixed value, a range, or values
 * derived from another dimension. DimGroupDataItr walks the resulting key combinations. execute
 * stops when it has written updateCount rows, when the iterator ends, or when the token is
 * cancelled, and then forces the writer.
 */
package kd.bos.olapServer.performanceStatistics

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer.computingEngine.SingleMeasureValues
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey

class UpdateBenchmarkTask(name: String, ctx: BenchmarkContext, private val updateCount: Long)
    : BenchmarkTask(name, ctx) {
    private val provider = ctx.dataProvaider
    private val cubeWorkspace = provider.cubeWorkspace
    private val cube = provider.cube
    override fun getStatisticCount() = updateCount

    override fun execute() {
        val dimensions = cube.dimensions.toList().toTypedArray()
        val measures = arrayOf(cube.measures[0])
        var count = 0
        // Each slot starts at -1 until the sequence builder assigns it.
        val intArray = IntArray(cube.dimensions.count) { -1 }

        val sequenceBuilder = getSequenceBuilder(intArray)

        val itr = DimGroupDataItr(dimensions, measures, sequenceBuilder, 39)
        cubeWorkspace.createWriter().use { writer ->
            try {
                // The key and value objects are created once and reused for every row written.
                val key = SimpleRowKey(cube, itr.resultIntArray)
                val value = SingleMeasureValues(cube.measures.count, 0)
                val continueToken = CancellableToken.getContinueToken()
                // itr.next() is evaluated first, so the iterator advances once more even after
                // count reaches updateCount.
                while (itr.next() && count < updateCount && continueToken.canContinue()) {
                    value.mainMeasureValue = itr.currentRowMeasureValue[0]
                    writer.addOrUpdate(key, value)
                    count++
                }
            } finally {
                // force runs inside a ParallelTaskManager scope that closes when the block ends.
                ParallelTaskManager.begin().use {
                    writer.force()
                }
            }
        }
    }

    private fun getSequenceBuilder(intArray: IntArray): IntArraySequenceBuilder {
        val sequenceBuilder = IntArraySequenceBuilder(intArray)
        run {
            var i = 0
            for (dim in cube.dimensions) {
                // Dimension indices follow the cube's iteration order, so index 0 is its first
                // dimension.
                val dimensionIndex = i++
                when (dim.name) {
                    "Period" ->sequenceBuilder.setFixedValue(dimensionIndex, 0)
                    "InternalCompany" -> sequenceBuilder.setMapValue(1, dimensionIndex, 3) { entity, values ->
                        for (j in 0 until 3) {
                            values[j] = entity * 3 + j
                        }
                    }
                    "Scenario" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 1)
                    "AuditTrail" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                    "ChangeType" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                    "Year" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                    "Account" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 4999)
                    "Currency" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                    "MultiGAAP" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                    "Process" -> sequenceBuilder.setMapValue(0, dimensionIndex, 1) { account, values -> values[0] = account % 4 }
                    "DataSort" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                    "Version" ->sequenceBuilder.setFixedValue(dimensionIndex, 0)
                    "Entity" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 999)
                    else -> throw RuntimeException(dim.name)
                }
            }
        }
        return sequenceBuilder
    }


}
