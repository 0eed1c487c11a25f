/*
 * Each execution runs the same computing command through a new ComputingCommandExecutor on the
 * workspaces taken once from the benchmark data provider.
 */
package kd.bos.olapServer.performanceStatistics

import kd.bos.olapServer.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer.dataSources.ComputingCommandInfo

/**
 * Runs one computing command (aggregation or formula) on the benchmark cube per execution.
 */
class ComputingBenchmarkTask(name: String, private val computingCommandInfo: ComputingCommandInfo, ctx: BenchmarkContext)
    : BenchmarkTask(name, ctx) {
    /**
     * One command per execute(), so the measured throughput is commands per second.
     */
    override fun getStatisticCount(): Long = 1
    private val _olapWorkspace = ctx.dataProvaider.olapWorkspace
    private val _cubeWorkspace = ctx.dataProvaider.cubeWorkspace

    override fun execute() {
        ComputingCommandExecutor(computingCommandInfo, _olapWorkspace, _cubeWorkspace).run()
    }
}
