package kd.bos.olapServer.performanceStatistics

import java.io.Closeable

/**
 * One measured step of the machine benchmark. BenchmarkTaskBuilder calls init() before the timer
 * starts, then execute() as often as it measures, and counts getStatisticCount() units of work for
 * every execution; the throughput is those units per second.
 */
abstract class BenchmarkTask(protected val name: String, protected val ctx: BenchmarkContext) : Closeable {

    /**
     * Setup that must stay out of the timing goes here; by default it does nothing.
     */
    open fun init() {
    }

    abstract fun execute()

    /**
     * The units of work one execute() does, e.g. rows written or queries run.
     */
    abstract fun getStatisticCount(): Long

    /**
     * Frees what init() took; by default it does nothing.
     */
    override fun close() {
    }
}
