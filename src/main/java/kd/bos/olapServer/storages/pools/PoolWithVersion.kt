/*
 * Versioned pool whose entries record the changeVersion they were built at. get creates a new
 * entry stamped with the current version. When it instead reuses an idle entry from an older
 * version, it clones the value and wraps the clone in a new entry. release pools only cloneable
 * values, stamping their release time, and gc later closes idle entries whose release time is
 * older than the configured timeout.
 */
package kd.bos.olapServer.storages.pools

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer.collections.ICloneable

/**
 * 带版本的资源池
 * [changeVersion]资源版本号,版本变化后复用的资源会被克隆为新版本
 */
abstract class PoolWithVersion<TKey : Any, TValue : Any,
        TEntry : PoolEntry<out TKey, out TValue>> : ObjectPool<TKey, TEntry>() {

    override fun createObject(key: TKey): TEntry {
        return createEntry(key, createValue(key), changeVersion)
    }

    protected abstract fun createValue(key: TKey): TValue

    protected abstract fun createEntry(key: TKey, value: TValue, changeVersion: Long): TEntry

    /**
     * 资源版本,与复用资源的版本不一致时克隆该资源
     */
    protected abstract val changeVersion: Long

    override fun reuse(entry: TEntry): TEntry {
        val changeVersion = this.changeVersion
        if (changeVersion == entry.changeVersion) {
            return entry
        }

        // The value must implement ICloneable; otherwise reuse fails with NotSupportedException.
        val newValue = (entry.value as? ICloneable<*>)?.clone()
            ?: throw kd.bos.olapServer.common.NotSupportedException("" + entry.value + " not support ICloneable.")
        // A clone whose runtime class differs from the original, such as a subclass that inherits
        // a base clone(), is rejected.
        return if (newValue::class != entry.value!!::class)
            throw kd.bos.olapServer.common.NotSupportedException(entry.value.toString() + " clone() not override.")
        else
            createEntry(entry.key, newValue as TValue, changeVersion)
    }

    fun release(entry: TEntry) {
        release(entry.key, entry)
    }

    /**
     * 释放资源
     */
    override fun release(key: TKey, obj: TEntry) {
        val value = obj.value as Any
        if (value is ICloneable<*>) {
            // The nanoTime stamp is what gc compares against its cutoff.
            val current = System.nanoTime()
            obj.releaseTime = current
            super.release(key, obj)
        } else {
            // A value that cannot be cloned is closed right away if its class carries
            // NotSupportPool; a value of any other class throws.
            if (null == value.javaClass.getAnnotation(NotSupportPool::class.java))
                throw kd.bos.olapServer.common.NotSupportedException("\u8bf7\u5b9e\u73b0ICloneable\u63a5\u53e3")
            else
                closeObj(key, obj)
        }
    }

    override fun closeObj(key: TKey, obj: TEntry) {
        (obj.value as? Closeable)?.close()
    }

    private val _garbageCollecting = AtomicBoolean()

    /**
     * GC
     */
    fun gc() {
        // Only one gc runs at a time; a concurrent caller returns at once instead of waiting.
        if (_garbageCollecting.compareAndSet(false, true)) {
            try {
                // The timeout is in seconds: with resourceTimeout 60, entries released more than
                // 60 s before now are closed.
                val min = System.nanoTime() - ObjectPool.resourceTimeout * 1000000000L
                scan { t -> t.releaseTime < min }
            } finally {
                _garbageCollecting.set(false)
            }
        }
    }
}
