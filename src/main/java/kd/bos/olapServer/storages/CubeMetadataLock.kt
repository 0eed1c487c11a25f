/*
 * Wraps one reentrant read-write lock that guards cube metadata. enterRead and enterWrite run a
 * block under the lock, and the writeLock and readLock properties return Closeable handles that
 * lock when created and unlock when closed. enterWrite lets a thread that already holds read locks
 * take the write lock by releasing them first and taking them back before the write lock is freed.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock

class CubeMetadataLock : ICubeMetadataLock {

    private val _metadataResource = ReentrantReadWriteLock()

    override fun <T> enterWrite(updateBody: () -> T): T {
        // Read holds of the current thread must be released before the write lock can be taken; they are restored afterwards.
        val readLock = _metadataResource.readLock()
        // If the thread already owns the write lock it simply re-enters. Otherwise every read hold
        // it has (for example 2) is released, because this lock cannot take the write lock while
        // the same thread still holds a read lock.
        val holdCount = if (_metadataResource.writeHoldCount == 0) _metadataResource.readHoldCount else 0
        for (i in 0..holdCount - 1) {
            readLock.unlock()
        }

        val writeLock = _metadataResource.writeLock()
        writeLock.lock()

        try {
            return updateBody()
        } finally {
            // Read holds are taken back while the write lock is still held, which downgrades the
            // lock, so no other writer can get in before they are restored.
            for (i in 0..holdCount - 1) {
                readLock.lock()
            }

            writeLock.unlock()
        }
    }

    override fun < T> enterRead(readBody: () -> T): T {
        val readLock = _metadataResource.readLock()
        readLock.lock()

        try {
            return readBody()
        } finally {
            readLock.unlock()
        }
    }

    override val writeLock: Closeable
        get() {
            val writeLock = _metadataResource.writeLock()
            return LockInstance(writeLock)
        }

    override val readLock: Closeable
        get() {
            val readLock = _metadataResource.readLock()
            return LockInstance(readLock)
        }

    override fun hasHolder(): Boolean {
        // True while any thread holds the read or the write lock, since readLockCount counts read
        // holds across all threads.
        return _metadataResource.readLockCount > 0 || _metadataResource.isWriteLocked
    }

    private class LockInstance(private val lock: Lock) : Closeable {
        init {
            lock.lock()
        }

        override fun close() {
            lock.unlock()
        }
    }
}
