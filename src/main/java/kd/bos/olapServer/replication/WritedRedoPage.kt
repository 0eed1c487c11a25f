package kd.bos.olapServer.replication

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A redo page being filled: reset writes the head, merge appends records after it, and flush
 * stores the used length and hands the whole page on.
 */
class WritedRedoPage : RedoPage() {

    private val latched = AtomicBoolean(false)

    /**
     * Starts an empty page for pageLSN: head with version 0, the current time and the head length
     * as len; records follow at pageHeadSize.
     */
    fun reset(pageLSN: Long) {
        buffer.clear()
        // The absolute puts leave the position at 0. Layout: pageLSN at 0, version byte at 8, time
        // at 10, used length at 20; bytes 9 and 18 to 19 start as 0.
        buffer.putLong(0, pageLSN)
        buffer.put(8, 0)
        buffer.put(9, 0)
        buffer.putLong(10, System.currentTimeMillis())
        buffer.putShort(18, 0)
        buffer.putShort(20, pageHeadSize.toShort())
        buffer.position(pageHeadSize)
    }

    /**
     * Appends the bytes written into src (0 until its position) and leaves src as it is; false when
     * they do not fit into the rest of the page.
     */
    fun merge(src: ByteBuffer): Boolean {
        val length = src.position()
        // A record never spans two pages; the caller starts a new page when this returns false.
        if (length > buffer.remaining()) return false
        // Reads the backing array directly, so src must be array-backed. Its position and limit
        // are not changed.
        buffer.put(src.array(), src.arrayOffset(), length)
        return true
    }

    /**
     * Stores the used length in the head and positions the buffer at the page end, so the receiver
     * flips it and sends or writes the whole page.
     */
    fun flush(sync: (RedoPage) -> Unit) {
        // Before this the position is the end of the last merged record, which is the used length
        // read back from the head.
        buffer.putShort(20, buffer.position().toShort())
        // With the position at the end, a flip gives a limit of bufferSize, so the whole page is
        // sent or written.
        buffer.position(bufferSize)
        sync(this)
    }

    fun tryLatch(): Boolean {
        // Only one caller wins until unlatch; the others see false and do not wait.
        return latched.compareAndSet(false, true)
    }

    fun unlatch() {
        latched.set(false)
    }
}
