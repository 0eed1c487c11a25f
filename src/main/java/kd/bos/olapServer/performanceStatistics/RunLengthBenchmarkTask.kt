/*
 * Measures read speed on a run-length encoded int list stored in temporary files. init builds the
 * list once, repeating a 64-value template up to dataTotal entries, and then picks a sequential or
 * random index generator over the list count. execute reads statisticCount elements. clone shares
 * a cloned list under a chosen generator mode, and close closes the list.
 */
package kd.bos.olapServer.performanceStatistics

import java.util.Random

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2.RunLengthMutableListInt
import kd.bos.olapServer.tools.FileTools

/**
 * This is the template length, and the list repeats the template with period 64.
 */
private const val dataStep: Int = 64

class RunLengthBenchmarkTask(
        name: String, ctx: BenchmarkContext, private val dataTotal: Int, private val isCompress: Boolean,
        private val statisticCount: Long, var isRandom: Boolean = true
) : BenchmarkTask(name, ctx) {
    private var operateSegment: RunLengthMutableListInt? = null
    private var indexGenerator: IndexGenerator? = null
    override fun getStatisticCount(): Long = statisticCount

    override fun init() {
        if (operateSegment == null) {
            operateSegment = createRunLengthData(createTemplateArray())
        }
        indexGenerator = if (isRandom)
            // The generator is rebuilt on every init, even when the list already exists.
            RandomIndexGenerator(operateSegment!!.count)
        else
            OrderIndexGenerator(operateSegment!!.count)
    }

    private fun createRunLengthData(templateData: IntArray): RunLengthMutableListInt {
        val path = Paths.get(ctx.dataProvaider.benchmarkPath, "hardware").toString()
        FileTools.createFile(path, false)
        // Timestamps in the names keep the files of different instances apart in the shared
        // folder.
        val rkFilePath = Paths.get(path, "rk${System.nanoTime()}.temp").toString()
        FileTools.createFile(rkFilePath, true)
        val indexFilePath = Paths.get(path, "index${System.nanoTime()}.temp").toString()
        FileTools.createFile(indexFilePath, true)
        val metadata = RunLengthMetadata(rkFilePath)
        val indexMetaData = ListMetadata(indexFilePath)
        val list = RunLengthMutableListInt(indexMetaData, metadata)
        for (i in 0 until dataTotal) {
            // For example, with dataTotal 130 the list holds the template twice followed by its
            // first two values.
            list.add(templateData[i % dataStep])
        }
        // The list is forced to disk before any benchmark reads take place.
        list.force()
        return list
    }

    private fun createTemplateArray(): IntArray {
        val `is` = IntArray(dataStep)
        if (isCompress) {
            for (i in 0 until dataStep) {
                // Indices 20 to 44 are 1 and all others are 0. This gives three runs per 64
                // values: 20 zeros, 25 ones, then 19 zeros.
                `is`[i] = if (20 <= i && i < 45) 1 else 0
            }
        } else {
            for (i in 0 until dataStep) {
                // Every value differs from its neighbour, so every element forms its own run.
                `is`[i] = i
            }
        }
        return `is`
    }

    override fun execute() {
        val gen = indexGenerator!!
        val segment = operateSegment!!
        // Each read result is discarded; only the access cost is measured.
        for (i in 0 until getStatisticCount()) {
            segment[gen.index] //这里主要统计读取性能
        }
    }

    /**
     * Locking on this lets concurrent callers clone operateSegment one at a time.
     */
    fun clone(isRandom: Boolean) = synchronized(this) {
        RunLengthBenchmarkTask(name, ctx, dataTotal, isCompress, getStatisticCount(), isRandom).apply {
            operateSegment = this@RunLengthBenchmarkTask.operateSegment?.clone() //多线程单进程的统计可以共享数据。
        }
    }

    override fun close() {
        // Calling close before init throws, because the list is still null.
        operateSegment!!.close()
    }

    private interface IndexGenerator {
        val index: Int
    }

    class OrderIndexGenerator(val count: Int) : IndexGenerator {
        private var _currentIndex: Int = 0
        override val index: Int
            get() {
                // The index wraps at count, so with count 3 it yields 0, 1, 2, 0.
                return _currentIndex++ % count
            }
    }

    private class RandomIndexGenerator(val count: Int) : IndexGenerator {
        private val random = Random()
        override val index: Int
            get() {
                //返回比count小的数
                return random.nextInt(count)
            }
    }
}
