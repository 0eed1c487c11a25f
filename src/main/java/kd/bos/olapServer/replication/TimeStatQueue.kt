package kd.bos.olapServer.replication

import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Delay tracking between two points of replication, e.g. a page sent and its ACK, or a page
 * received and its replay. Setting begin notes when an LSN started; setting end closes every
 * started LSN up to it, and timeStat holds the latest of these delays as (LSN, milliseconds).
 */
class TimeStatQueue(lsn: Long) {
    private val started = ConcurrentLinkedQueue<Pair<Long, Long>>()
    private val delays = ConcurrentLinkedDeque<Pair<Long, Long>>()

    /**
     * An initializer does not call the setter, so the starting LSN is never queued as started.
     */
    var begin: Long = lsn
        set(value) {
            field = value
            started.add(Pair(value, System.nanoTime()))
        }

    var end: Long = lsn
        set(value) {
            field = value
            val now = System.nanoTime()
            while (true) {
                val item = started.peek() ?: break
                // begin must be set with rising LSNs, since the loop stops at the first started
                // LSN above end and leaves later ones queued.
                if (item.first > value) break
                started.poll()
                // For example, an LSN started 3 ms before end is recorded as (LSN, 3).
                delays.addLast(Pair(item.first, (now - item.second) / 1_000_000))
                // Only the latest 100 delays are kept.
                if (delays.size > maxCount) delays.pollFirst()
            }
        }

    /**
     * The delay curve: the latest delays, oldest first.
     */
    val timeStat: List<Pair<Long, Long>>
        get() = delays.toList()

    companion object {
        private const val maxCount = 100
    }
}
