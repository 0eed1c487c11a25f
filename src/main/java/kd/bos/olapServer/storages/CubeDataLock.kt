/*
 * Wraps one fair read-write lock; callers acquire it by reading writeLock or readLock and release
 * it by closing the handle they get back.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

class CubeDataLock : ICubeDataLock {
    private val lock = ReentrantReadWriteLock(true)

    /**
     * Each read of this property blocks until the lock is taken, so every read must be matched by
     * exactly one close.
     */
    override val writeLock: Closeable
        get() {
            this.lock.writeLock().lock()
            return LockInstance(this.lock.writeLock())
        }

    override val readLock: Closeable
        get() {
            this.lock.readLock().lock()
            return LockInstance(this.lock.readLock())
        }

    override fun notHasWriter(): Boolean {
        return !this.lock.isWriteLocked
    }

    /**
     * Closing a handle twice unlocks only once, so a second close cannot throw
     * IllegalMonitorStateException.
     */
    private class LockInstance(private val lock: Lock) : Closeable {
        private var _isClosed = false

        override fun close() {
            if (!_isClosed) {
                this.lock.unlock()
                this._isClosed = true
            }

        }
    }
}
