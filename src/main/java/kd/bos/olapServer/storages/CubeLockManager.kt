/*
 * Coordinates cube access with three read-write locks: metadata, main data and a prepare phase.
 * Queries share the main read lock, while writers take the prepare write lock and then the main
 * write lock, which serializes writers. A read hold cannot be upgraded, so each write path first
 * drops the calling thread's read holds, takes the write lock, and restores those holds before
 * unlocking, which lets a write nest inside a query on the same thread.
 */
package kd.bos.olapServer.storages

import java.util.concurrent.locks.ReentrantReadWriteLock

internal class CubeLockManager {
    private val metadataResource = ReentrantReadWriteLock()
    private val mainResource = ReentrantReadWriteLock()
    private val prepareResource = ReentrantReadWriteLock()

    fun <T> enterQuery(body: () -> T): T {
        val lock = this.mainResource.readLock()
        lock.lock()

        try {
            return body()
        } finally {
            lock.unlock()
        }
    }

    fun enterWriteWithPrepare(context: Any?, prepareBody: (Any?) -> Unit, prepareExitBody: (Any?) -> Unit, writeBody: (Any?) -> Unit) {
        try {
            val prepareResource = this.prepareResource
            val prepareLock = prepareResource.readLock()
            // If the thread already holds the write lock, lock() re-enters and its read holds
            // stay; otherwise all of them are released, since lock() on the write lock would wait
            // forever on the thread's own read hold.
            val prepareHolds = if (prepareResource.writeHoldCount == 0) prepareResource.readHoldCount else 0

            repeat(prepareHolds) {
                prepareLock.unlock()
            }

            val prepareWriteLock = prepareResource.writeLock()

            prepareWriteLock.lock()

            try {
                // prepareBody runs holding only the prepare write lock, so queries on the main
                // lock are not blocked while it runs.
                prepareBody(context)
                val mainResource = this.mainResource
                val mainLock = mainResource.readLock()
                // Example: when called from inside enterQuery, writeHoldCount is 0 and mainHolds
                // is 1, so the read lock is released once, taken again once after writeBody, and
                // enterQuery's own unlock still balances; other threads can write in the gap.
                val mainHolds = if (mainResource.writeHoldCount == 0) mainResource.readHoldCount else 0

                repeat(mainHolds) {
                    mainLock.unlock()
                }

                val mainWriteLock = mainResource.writeLock()

                mainWriteLock.lock()

                try {
                    writeBody(context)
                } finally {
                    // The read holds are taken again while the write lock is still held, which the
                    // lock allows as a downgrade, so no other writer can get in before they are
                    // restored.
                    repeat(mainHolds) {
                        mainLock.lock()
                    }

                    mainWriteLock.unlock()
                }
            } finally {
                repeat(prepareHolds) {
                    prepareLock.lock()
                }

                prepareWriteLock.unlock()
            }
        } finally {
            // prepareExitBody runs after every lock is released, even when taking a lock or
            // running a body throws.
            prepareExitBody(context)
        }
    }

    fun enterWriteWithPrepare(prepareBody: () -> Unit, prepareExitBody: () -> Unit, writeBody: () -> Unit) {
        this.enterWriteWithPrepare(null, { prepareBody() }, { prepareExitBody() }, { writeBody() })
    }

    fun <T> enterWrite(context: Any?, writeBody: (Any?) -> T): T {
        val prepareResource = this.prepareResource
        val prepareLock = prepareResource.readLock()
        val prepareHolds = if (prepareResource.writeHoldCount == 0) prepareResource.readHoldCount else 0

        repeat(prepareHolds) {
            prepareLock.unlock()
        }

        val prepareWriteLock = prepareResource.writeLock()

        prepareWriteLock.lock()

        try {
            val mainResource = this.mainResource
            val mainLock = mainResource.readLock()
            val mainHolds = if (mainResource.writeHoldCount == 0) mainResource.readHoldCount else 0

            repeat(mainHolds) {
                mainLock.unlock()
            }

            val mainWriteLock = mainResource.writeLock()

            mainWriteLock.lock()

            try {
                return writeBody(context)
            } finally {
                repeat(mainHolds) {
                    mainLock.lock()
                }

                mainWriteLock.unlock()
            }
        } finally {
            repeat(prepareHolds) {
                prepareLock.lock()
            }

            prepareWriteLock.unlock()
        }
    }

    fun<T> enterWrite(writeBody: () -> T): T  {
        return this.enterWrite(null, { writeBody() })
    }

    /**
     * Metadata locking is independent of the data locks; the same release and restore of read
     * holds lets an update nest inside enterReadMetadata on one thread.
     */
    fun<T> enterUpdateMetadata(updateBody: () -> T): T  {
        val metadataResource = this.metadataResource
        val metadataLock = metadataResource.readLock()
        val metadataHolds = if (metadataResource.writeHoldCount == 0) metadataResource.readHoldCount else 0

        repeat(metadataHolds) {
            metadataLock.unlock()
        }

        val metadataWriteLock = metadataResource.writeLock()

        metadataWriteLock.lock()

        try {
            return updateBody()
        } finally {
            repeat(metadataHolds) {
                metadataLock.lock()
            }

            metadataWriteLock.unlock()
        }
    }

    fun<T> enterReadMetadata(readBody: () -> T): T {
        val metadataLock = this.metadataResource.readLock()

        metadataLock.lock()

        try {
            return readBody()
        } finally {
            metadataLock.unlock()
        }
    }
}
