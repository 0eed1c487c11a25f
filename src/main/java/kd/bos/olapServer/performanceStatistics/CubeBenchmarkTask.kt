/*
 * Fills the cube with synthetic benchmark rows. getReverseSequenceBuilder chooses, by dimension
 * name, how each member-index slot varies. DimGroupDataItr walks that sequence, and execute writes
 * each row through one workspace writer. Writing stops when dataCount rows are written, the
 * sequence ends or the continue token cancels. The writer is then forced inside a
 * ParallelTaskManager scope, whether or not writing failed.
 */
package kd.bos.olapServer.performanceStatistics

import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer.computingEngine.SingleMeasureValues
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey

class CubeBenchmarkTask(name: String, ctx:BenchmarkContext, private val dataCount: Long)
    : BenchmarkTask(name, ctx)
{
    private val provider = ctx.dataProvaider
    private val cubeWorkspace = provider.cubeWorkspace
    private val cube = provider.cube

    /**
     * Reports the requested count, not the number of rows actually written, which is lower if the
     * sequence ends first or the run is cancelled.
     */
    override fun getStatisticCount(): Long = dataCount

    override fun execute() {
        var index = 0
        val dimensions = cube.dimensions.toList().toTypedArray()
        val measures = arrayOf(cube.measures[0])

        val intArray = IntArray(cube.dimensions.count){-1}

        val reverseSequenceBuilder = getReverseSequenceBuilder(intArray)

        val itr = DimGroupDataItr(dimensions, measures, reverseSequenceBuilder)

        cubeWorkspace.createWriter().use { writer ->
            try {
                // Key and value are created once and reused for every row; the key is built over
                // the iterator's result array, and only mainMeasureValue is reassigned per row.
                val key = SimpleRowKey(cube, itr.resultIntArray)
                val value = SingleMeasureValues(cube.measures.count, 0)
                val continueToken = CancellableToken.getContinueToken()

                // itr.next() runs before the count check, so the iterator advances once past the
                // last written row; with dataCount 0 nothing is written, but force still runs.
                while ((itr.next() && index < dataCount)&&continueToken.canContinue()) {
                    value.mainMeasureValue = itr.currentRowMeasureValue[0]
                    writer.addOrUpdate(key, value)
                    index++
                }
            }
            finally{
                ParallelTaskManager.begin().use{
                    writer.force()
                }
            }
        }
    }

    private fun getReverseSequenceBuilder(intArray: IntArray): IntArraySequenceBuilder{
        var intArraySequenceBuilder=
            IntArraySequenceBuilder(intArray)
        for((i,dim) in cube.dimensions.withIndex())
        {
            // Slot i follows the order of cube.dimensions, which matches the dimensions array
            // built in execute; any dimension name not listed here aborts with a RuntimeException
            // carrying that name.
            when(dim.name) {
                "Period" -> {
                    intArraySequenceBuilder.setRangeValue(i, 0, 1)
                }

                "InternalCompany" -> {
                    // The lambda fills three slots from one input x, e.g. x = 2 yields 6, 7 and 8.
                    intArraySequenceBuilder.setMapValue(1, i, 3) { x: Int, y: IntArray ->
                        for (j in 0..2) {
                            y[j] = x * 3 + j
                        }
                    }
                }

                "Scenario" -> {
                    intArraySequenceBuilder.setRangeValue(i, 0, 1)
                }

                "AuditTrail" -> {
                    intArraySequenceBuilder.setFixedValue(i, 0)
                }

                "ChangeType" ->
                {
                    intArraySequenceBuilder.setFixedValue(i, 0)
                }

                "Year" -> {
                    intArraySequenceBuilder.setFixedValue(i, 0)
                }

                "Account" -> {
                    intArraySequenceBuilder.setRangeValue(i, 0, 4999)
                }

                "Currency" -> {
                    intArraySequenceBuilder.setFixedValue(i, 0)
                }

                "MultiGAAP" -> {
                    intArraySequenceBuilder.setFixedValue(i, 0)
                }

                "Process" -> {
                    // The lambda writes one slot as x modulo 4, e.g. x = 6 yields 2.
                    intArraySequenceBuilder.setMapValue(0, i, 1) { x: Int, y: IntArray ->
                        y[0] = x % 4
                    }
                }

                "DataSort" -> {
                    intArraySequenceBuilder.setFixedValue(i, 0)
                }

                "Version" -> {
                    intArraySequenceBuilder.setFixedValue(i, 0)
                }

                "Entity" -> {
                    intArraySequenceBuilder.setRangeValue(i, 0, 999)
                }

                else -> {
                    throw RuntimeException(dim.name)
                }
            };

        }

        return intArraySequenceBuilder.reverse()
    }
}
