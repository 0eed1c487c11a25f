/*
 * Defers work that is queued during a per-thread batch and runs it in parallel when the batch is
 * joined. begin registers a manager for the calling thread. put either runs an action at once,
 * when there is no manager, or queues it on that manager. join or close submits the queue to a
 * shared cached thread pool, waits for every task and then unregisters the manager, while one task
 * list is recycled between managers through an atomic slot.
 */
package kd.bos.olapServer.common

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class ParallelTaskManager(private val tranId: Long) : Closeable {
    private val _tasks = tasks
    private fun putTask(action: () -> Unit) {
        _tasks.add(action)
    }

    override fun close() {
        join()
    }

    fun join() {
        try {
            val tasks2 = arrayOfNulls<Future<*>>(_tasks.size)
            for (i in tasks2.indices) {
                val function = _tasks[i]
                tasks2[i] = pool.submit { function() }
            }
            for (f in tasks2) {
                // Waits in submission order, up to 2,592,000 seconds (30 days) per task; if a task
                // fails, its ExecutionException propagates and the remaining futures are not
                // awaited.
                f!!.get(30 * 24 * 3600L, TimeUnit.SECONDS)
            }
        } finally {
            releaseTasks(_tasks)
            threadCurrentManager.set(null)
        }
    }

    companion object {
        private val threadCurrentManager = ThreadLocal<ParallelTaskManager?>()
        fun begin(): ParallelTaskManager {
            val current = threadCurrentManager.get()
            // Managers do not nest on one thread.
            if (current != null) {
                throw NotSupportedException()
            }
            val newInstance = ParallelTaskManager(lastTranId.incrementAndGet())
            threadCurrentManager.set(newInstance)
            return newInstance
        }

        fun put(currentTranId: Long, action: () -> Unit): Long {
            val current = threadCurrentManager.get()
            return if (current == null) {
                action()
                0
            } else {
                val tranId = current.tranId
                // An action whose caller passes this manager's own tranId is neither queued nor
                // run here, and the returned tranId lets callers recognise the batch.
                if (currentTranId != tranId) {
                    current.putTask(action)
                }
                tranId
            }
        }

        private val lastTranId = AtomicLong()
        private val pool: ExecutorService = Executors.newCachedThreadPool()
        private val tasks: MutableList<() -> Unit>
            private get() {
                // getAndSet(null) hands the cached list to one manager only, and others get a new
                // ArrayList; releaseTasks clears a list and puts it back only when the slot is
                // empty.
                val tasks: MutableList<() -> Unit>? = tasksCache.getAndSet(null)
                return tasks ?: ArrayList()
            }

        private fun releaseTasks(tasks: MutableList<() -> Unit>) {
            tasks.clear()
            tasksCache.compareAndSet(null, tasks)
        }

        private val tasksCache = AtomicReference<MutableList<() -> Unit>?>()
    }
}
