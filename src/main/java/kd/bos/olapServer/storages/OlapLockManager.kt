/*
 * Pairs a shared read/write gate with a registry of per-cube locks keyed by upper-cased cube name.
 * lock adds a temporary entry, and closing it removes that entry again. markIsFormal makes the
 * entries for listed cubes permanent, so close leaves them in place, and drops permanent entries
 * for cubes no longer listed.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer.metadata.CubeEntryCollection
import kd.bos.olapServer.tools.Res

class OlapLockManager {
    private val _locks = ConcurrentHashMap<String, CubeLock>()
    private val _stateLock = ReentrantReadWriteLock()

    fun <T> enterWrite(action: () -> T): T {
        val lock = _stateLock
        // give up the read locks held by this thread so the write lock can be taken
        val readLock = lock.readLock()
        // When the thread already holds the write lock, it can simply reenter. Otherwise its read
        // holds must be released first, because ReentrantReadWriteLock cannot upgrade a read lock
        // to a write lock and would block forever. Another writer may run in between.
        val readHoldCount = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        for (i in 0 until readHoldCount) {
            readLock.unlock()
        }
        val writeLock = lock.writeLock()
        writeLock.lock()
        try {
            return action()
        } finally {
            // Taking the read holds back before releasing the write lock is a permitted downgrade.
            // A caller nested twice in enterRead gets both holds back.
            for (i in 0 until readHoldCount) {
                readLock.lock()
            }
            writeLock.unlock()
        }
    }

    fun <T> enterRead(action: () -> T): T {
        val lock = _stateLock.readLock()
        lock.lock()
        try {
            return action()
        } finally {
            lock.unlock()
        }
    }

    fun markIsFormal(cubes: CubeEntryCollection) {
        for (cubeName in cubes.names) {
            val name = cubeName.toUpperCase(Locale.ROOT)
            _locks.getOrPut(name, { CubeLock(name, this) }).markIsFormal()
        }
        val removedKeys = ArrayList<String>()
        _locks.forEach { k, v ->
            if(!cubes.contains(k) && v.getIsFormal()) removedKeys.add(k)
        }
        for (key in removedKeys) _locks.remove(key)
    }

    fun lock(cubeName: String): CubeLock {
        val name = cubeName.toUpperCase(Locale.ROOT)
        val item = CubeLock(name, this)
        // Any existing entry, temporary or formal, makes the call throw, so at most one temporary
        // lock per name exists at a time.
        val preItem = _locks[name] ?: _locks.putIfAbsent(name, item)
        if (preItem != null) {
            if (preItem.getIsFormal())
                throw Res.getRuntimeException(Res.olapLockManagerException_1, name)
            throw RuntimeException(Res.cubeRecoveryException_1)
        }
        return item
    }

    private fun release(cubeName: String) {
        _locks.remove(cubeName.toUpperCase(Locale.ROOT))
    }

    class CubeLock(private val cubeName: String, private val owner: OlapLockManager) : Closeable {
        private var _isFormal = false

        fun getIsFormal(): Boolean {
            return _isFormal
        }

        fun markIsFormal() {
            _isFormal = true
        }

        override fun close() {
            if (!_isFormal) {
                owner.release(cubeName)
            }
        }
    }
}
