/*
 * Times one select query per execute call and writes the result into a byte buffer that is reused
 * between runs.
 */
package kd.bos.olapServer.performanceStatistics

import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.query.SelectCommandExecutor
import kd.bos.olapServer.tools.RecycledByteArrayOutputStream

class QueryBenchmarkTask(name: String, private val selectCommandInfo: SelectCommandInfo, ctx: BenchmarkContext)
    : BenchmarkTask(name, ctx) {
    override fun getStatisticCount(): Long = 1
    private val _olapWorkspace = ctx.dataProvaider.olapWorkspace
    private val _cubeWorkspace = ctx.dataProvaider.cubeWorkspace
    /**
     * The buffer starts at 1024 bytes. It is replaced after each run by the stream's array, so
     * later runs reuse any storage that has grown.
     */
    private var _cache: ByteArray = ByteArray(1024)

    override fun execute() {
        // A new executor is built for every run, so no query state carries over between runs.
        val executor = SelectCommandExecutor(selectCommandInfo, _olapWorkspace, _cubeWorkspace)
        val stream = RecycledByteArrayOutputStream(_cache, null)
        stream.use {
            executor.buildResult(it)
        }
        // The array is read after use has closed the stream.
        _cache = stream.getArray()
    }
}
