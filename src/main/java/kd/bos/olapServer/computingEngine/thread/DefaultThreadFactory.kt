/*
 * Builds the threads for a thread pool; every thread joins the group chosen once at construction,
 * and its name comes from a counter shared by all calls.
 */
package kd.bos.olapServer.computingEngine.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Non-daemon threads of normal priority named namePrefix followed by a running number from 1.
 */
class DefaultThreadFactory(private val namePrefix: String) : ThreadFactory {
    private val group: ThreadGroup
    private val threadNumber = AtomicInteger(1)

    init {
        val s = System.getSecurityManager()
        group = if (s != null) s.threadGroup else Thread.currentThread().threadGroup
    }

    override fun newThread(r: Runnable): Thread {
        // getAndIncrement hands concurrent callers distinct numbers; a stack size of 0 leaves the
        // JVM default.
        val t = Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0)
        // A new thread inherits daemon status and priority from the thread that creates it, so
        // both are reset here.
        if (t.isDaemon)
            t.isDaemon = false
        if (t.priority != Thread.NORM_PRIORITY)
            t.priority = Thread.NORM_PRIORITY
        return t
    }
}
