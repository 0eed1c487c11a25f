/*
 * Keyed object pool that keeps a lock-free stack of idle objects for each key. get pops an idle
 * object and passes it through reuse, or builds a new one with createObject when the stack is
 * missing or empty. release pushes the object back, or closes it once that key's stack has reached
 * the cap. removeAll and scan close idle objects through closeObj, while subclasses supply
 * creation, reuse and closing.
 */
package kd.bos.olapServer.storages.pools

import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer.collections.LockFreeStack
import kd.bos.olapServer.common.availableProcessors
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool

/**
 * 资源池基类
 */
abstract class ObjectPool<K : Any, V : Any> {

    /**
     * 每个键对应一个可复用对象的栈
     */
    private val _itemsDict = ConcurrentHashMap<K, LockFreeStack<V>>()

    /**
     * 从资源池获取对象
     */
    open operator fun get(key: K): V {
        // This is null when nothing has been released for the key yet or its stack is empty.
        val result = _itemsDict[key]?.tryPop()
        return if (result != null) {
            reuse(result)
        } else {
            createObject(key)
        }
    }

    protected abstract fun createObject(key: K): V

    protected open fun reuse(value: V): V {
        return value
    }

    protected open fun getMaxObjectCount(): Int {
        // The cap applies per key; with 8 processors, for example, it is 8 * 99 = 792 idle
        // objects.
        return availableProcessors * 99
    }

    /**
     * 释放资源
     */
    open fun release(key: K, obj: V) {
        // The stack is created lazily on the first release for a key, not on get.
        val stack = _itemsDict.getOrPut(key) {
            LockFreeStack()
        }

        // Objects beyond the cap are closed rather than kept, which bounds the idle objects held
        // per key.
        if (stack.size < getMaxObjectCount())
            stack.push(obj)
        else {
            closeObj(key, obj)
        }
    }

    protected abstract fun closeObj(key: K, obj: V)

    fun removeAll() {
        // Drains every stack and closes each idle object; the keys and their now-empty stacks stay
        // in the map.
        _itemsDict.forEach { (k: K, v: LockFreeStack<V>) ->
            var item = v.tryPop();
            while (item != null) {
                closeObj(k, item)
                item = v.tryPop()
            }
        }
    }

    companion object {
        //超时资源超时时间
        var resourceTimeout = ByteBufferResourcePool.resourceTimeout
    }

    /**
     * 扫描+GC
     */
    protected fun scan(removeFun: (entry: V) -> Boolean) {
        val removeKeys = ArrayList<K>()
        val iterator = _itemsDict.iterator()
        while (iterator.hasNext()) {
            val (key, stack) = iterator.next()
            stack.gc(
                condition = removeFun,
                closeFunc = { item -> closeObj(key, item) }
            )

            // Keys left with an empty stack are only collected here and are removed after the
            // loop, not during iteration.
            if (stack.isEmpty) {
                removeKeys.add(key)
            }
        }

        for (key in removeKeys) {
            val removedItems = _itemsDict.remove(key)
            // A release can push into the stack between the emptiness check and its removal, so
            // any such items are moved into a fresh stack under the same key and stay pooled.
            if (null != removedItems && !removedItems.isEmpty) {
                val stack = _itemsDict.getOrPut(key) {
                    LockFreeStack()
                }
                var item = removedItems.tryPop()
                while (item != null) {
                    stack.push(item)
                    item = removedItems.tryPop()
                }
            }
        }
    }
}
