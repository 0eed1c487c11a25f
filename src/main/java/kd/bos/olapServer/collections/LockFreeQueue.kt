/*
 * Holds items in a singly linked chain whose head is replaced by compare-and-swap, so threads can
 * add and remove items without locks. push and tryPop both work at the head, so items come back
 * newest first. An atomic counter tracks linked nodes and caps push at blockSize, while popTo
 * detaches the whole chain in one swap and drains it into a list. Each retry loop repeats at once
 * for the first 200 failed attempts, then creates a SpinWait and calls spinOnce before each
 * further retry.
 */
package kd.bos.olapServer.collections

import java.util.concurrent.atomic.AtomicInteger
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits

/**
 * blockSize is the capacity push checks against; allowDiscard chooses whether push drops the item
 * when that capacity is reached or keeps retrying until another thread pops.
 */
internal class LockFreeQueue<T>(val blockSize: Int = 512, val allowDiscard: Boolean = false) {
    init {
        require(1 <= blockSize && blockSize <= Int.MAX_VALUE)
    }

    /**
     * next points to the node pushed just before this one, so the chain runs from newest to
     * oldest.
     */
    private class Node<T>(var next: Node<T>?, val value: T)

    companion object {
        // Field offsets used for compare-and-swap through Unsafe
        private val valueOffset: Long
        private val headOffset: Long

        init {
            valueOffset = Bits.unsafe.objectFieldOffset(Node::class.java.getDeclaredField("value"))
            // headOffset lets Unsafe swap _head on this instance atomically.
            headOffset = Bits.unsafe.objectFieldOffset(LockFreeQueue::class.java.getDeclaredField("_head"))
        }
    }

    @Volatile
    private var _head: Node<T>? = null

    /**
     * Changed only after a successful swap, so it can briefly differ from the number of linked
     * nodes.
     */
    private val _size = AtomicInteger()

    fun push(item: T) {
        val node = Node<T>(null, item)
        var head: Node<T>?
        var spin: SpinWait? = null
        var iterations = 0

        while (true) {
            if (_size.get() < blockSize) {
                head = this._head
                // next is set before the swap so the node is fully linked once other threads can
                // see it; if _head changed since it was read, the swap fails and the loop reads it
                // again.
                node.next = head
                if (Bits.unsafe.compareAndSwapObject(this, LockFreeQueue.headOffset, head, node)) {
                    _size.incrementAndGet()
                    return
                }
            }
            else if (allowDiscard) return

            if (spin == null) {
                if (++iterations > 200) spin = SpinWait()
                continue
            }

            spin.spinOnce()
        }
    }

    fun tryPop(): T? {
        var spin: SpinWait? = null
        var iterations = 0

        while (true) {
            val head = this._head
            // An empty chain returns null at once instead of waiting.
            if (head == null) return null
            if (Bits.unsafe.compareAndSwapObject(this, LockFreeQueue.headOffset, head, head.next)) {
                _size.decrementAndGet()
                return head.value
            }
            if (spin == null) {
                if (++iterations > 200) spin = SpinWait()
                continue
            }

            spin.spinOnce()
        }
    }

    fun popTo(items: MutableList<T>) {
        var spin: SpinWait? = null
        var iterations = 0

        while (true) {
            val head = this._head
            // Swapping in null detaches every node at once; on an empty chain the null-for-null
            // swap succeeds and nothing is added.
            if (Bits.unsafe.compareAndSwapObject(this, LockFreeQueue.headOffset, head, null)) {
                addToList(head, items)
                return
            }
            if (spin == null) {
                if (++iterations > 200) spin = SpinWait()
                continue
            }

            spin.spinOnce()
        }
    }

    private fun addToList(node: Node<T>?, items: MutableList<T>) {
        // Counts down once per node, so three detached nodes give -3 and the counter is lowered
        // once by that amount; items go into the list newest first.
        var removeSize = 0
        var n = node
        while (n != null) {
            items.add(n.value)
            removeSize--
            n = n.next
        }
        if (removeSize < 0) _size.addAndGet(removeSize)
    }

    val isEmpty: Boolean
        get() = _head == null
}
