/*
 * Holds a cube's pending redo records in a concurrent queue, with a flag that lets one caller at a
 * time claim the replay.
 */
package kd.bos.olapServer.replication

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class CubeRedoQueue {

    val recordQueue = ConcurrentLinkedQueue<IRedoRecord>()

    private val isReplying = AtomicBoolean(false)

    /**
     * Only the caller that flips the flag from false to true gets true; the others get false until
     * unLatch.
     */
    fun tryLatch(): Boolean {
        return isReplying.compareAndSet(false, true)
    }

    fun unLatch() {
        isReplying.set(false)
    }

}
