/*
 * Pools ResourceCacheItem objects by head buffer size so that mapped buffers can be reused instead
 * of rebuilt. getOrCreate pops an item cached under the exact head size or builds a new one.
 * release pushes the item back onto that size's stack unless it is too large or has no head. gc
 * trims idle items only while the pool holds more than MinCachedResourcesCount, and close destroys
 * every item and the temp folder.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer.collections.LockFreeStack
import kd.bos.olapServer.common.availableProcessors

class ByteBufferResourcePool(val tempFolder: String) {
    private val _cachedResourcesMap = ConcurrentHashMap<Long, LockFreeStack<ResourceCacheItem>>()
    private val _garbageCollecting = AtomicBoolean()

    fun getOrCreate(headSize: Long): ResourceCacheItem {
        val item = tryGet(headSize)
        // Only an exact head-size match is reused; a new item is built without reference to the
        // requested size.
        return item ?: create()
    }

    private fun tryGet(headSize: Long): ResourceCacheItem? {
        val cache = _cachedResourcesMap[headSize] ?: return null
        return cache.tryPop()
    }

    private fun create(): ResourceCacheItem {
        return ResourceCacheItem(MappedMemory(false))
    }

    fun release(item: ResourceCacheItem?) {
        if (item == null) return

        // Content of 8 * 1024 * 1024 = 8,388,608 bytes or more is never cached, and tryRelease
        // refuses a head size of 0 or less; either way the item is destroyed.
        if (item.contentBufferSize >= MaxBytesCount || !tryRelease(item)) {
            item.closeAndDelete()
        }
    }

    private fun tryRelease(item: ResourceCacheItem): Boolean {
        val key = item.headBufferSize
        if (key > 0) {

            val res = _cachedResourcesMap.getOrPut(key) { LockFreeStack<ResourceCacheItem>() }
            // Stamped before the push so gc can compare idle age against resourceTimeout.
            item.releaseTime = System.nanoTime()
            // The item is reset before the push, so a thread that pops it never sees it in its old
            // state.
            item.resetBeforeReuse()
            res.push(item)

            return true
        }
        return false
    }

    fun close() {
        for (stack in _cachedResourcesMap.values) {
            var item = stack.tryPop()
            while (item != null) {
                item.closeAndDelete()
                item = stack.tryPop()
            }
        }
        _cachedResourcesMap.clear()

        if (tempFolder.isNotEmpty()) {
            // File.delete removes a directory only when it is empty.
            File(tempFolder).delete()
        }
    }

    fun gc() {
        // Concurrent callers return at once instead of waiting, and the flag is cleared in finally
        // even if gcCore throws.
        if (_garbageCollecting.compareAndSet(false, true)) {
            try {
                gcCore()
            } finally {
                _garbageCollecting.set(false)
            }
        }
    }

    val cachedCount: Int
        get() = _cachedResourcesMap.values.sumBy { it.size }

    private fun gcCore() {
        // With 4 processors the minimum is 4 * 11 * 2 * 2 = 176; at 180 cached items diff is -4,
        // so up to four items idle over 20 s are evicted, then only those idle over 60 s.
        var diff = MinCachedResourcesCount - cachedCount
        if (diff >= 0) return // 正常情况

        // Items idle over resourceTimeout are evicted while the pool exceeds the minimum; items
        // idle over three times that are evicted even once it does not.
        val min = System.nanoTime() - resourceTimeout * 1_000_000_000.toLong()
        val veryMin = System.nanoTime() - resourceTimeout * 1_000_000_000.toLong() * 3
        for (stack in _cachedResourcesMap.values) {
            stack.gc(
                { diff < 0 && it.releaseTime < min || it.releaseTime < veryMin },
                { diff++; it.closeAndDelete() })
        }
    }

    companion object {
        private val OneCommandResourcesCount = availableProcessors * 11 * 2
        val MinCachedResourcesCount = OneCommandResourcesCount * 2
        const val MaxBytesCount = 8 * 1024 * 1024
        var resourceTimeout = 20 // seconds
        var maxSkipCount = 60
    }
}
