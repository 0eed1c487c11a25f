package kd.bos.olapServer.performanceStatistics

/**
 * The command context of a benchmark run: its time states tell which phase the run is in, and it
 * holds the benchmark cube's data provider and the throughputs measured so far.
 */
class BenchmarkContext(dataProvider: BenchmarkDataProvider) : CommandContext() {
    /**
     * Gives the benchmark tasks the workspaces they run against.
     */
    val dataProvaider: BenchmarkDataProvider = dataProvider
    private val benchmarkThroughput = BenchmarkThroughput()

    /**
     * Always the same instance, so results are filled in place.
     */
    fun getBenchmarkThroughput(): BenchmarkThroughput = benchmarkThroughput
}
