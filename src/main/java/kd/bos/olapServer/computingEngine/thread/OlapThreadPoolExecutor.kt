/*
 * Thread pool sized to the processor count, with an unbounded queue and core threads that also
 * time out after 5 seconds idle. Each submitted callable is wrapped in an OlapFutureTask, so
 * callers can tell whether it has begun running.
 */
package kd.bos.olapServer.computingEngine.thread

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RunnableFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kd.bos.olapServer.common.availableProcessors

class OlapThreadPoolExecutor(threadNamePrefix: String) :
        ThreadPoolExecutor(availableProcessors, availableProcessors,
                5L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(),
                DefaultThreadFactory(threadNamePrefix)) {

    init {
        allowCoreThreadTimeOut(true)
    }

    override fun <V : Any?> newTaskFor(callable: Callable<V>): RunnableFuture<V> {
        return OlapFutureTask(callable)
    }

    class OlapFutureTask<V>(callable: Callable<V>) : FutureTask<V>(callable) {
        @Volatile
        private var _isStarting: Boolean = false

        val isStarting get() = _isStarting

        override fun run() {
            // The flag is set before the work runs, and it is volatile so another thread reading
            // isStarting sees it.
            _isStarting = true
            super.run()
        }
    }
}
