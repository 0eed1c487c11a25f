package kd.bos.olapServer.performanceStatistics

/**
 * The results of a benchmark run, written as JSON to benchmark.profile. Each value is units of
 * work per second (rows for writing and updating, commands for queries and computing, reads for
 * CPU and memory, files for IO); the multi values are summed over one thread per processor.
 */
class BenchmarkThroughput {
    /**
     * Despite their names, writeTime and updateTime hold rows per second, like the other values,
     * not a duration.
     */
    var writeTime: Long = 0
    var updateTime: Long = 0
    var queryThroughput: Long = 0
    var multiQueryThroughput: Long = 0
    var aggComputingThroughput: Long = 0
    var multiAggComputingThroughput: Long = 0
    var felComputingThroughput: Long = 0
    var multiFelComputingThroughput: Long = 0
    var cpuThroughput: Long = 0
    var multiCPUThroughput: Long = 0
    var memoryRandomThroughput: Long = 0
    var multiMemoryRandomThroughput: Long = 0
    var memoryOrderThroughput: Long = 0
    var multiMemoryOrderThroughput: Long = 0
    var ioOrderThroughput: Long = 0
    var multiIoOrderThroughput: Long = 0
}
