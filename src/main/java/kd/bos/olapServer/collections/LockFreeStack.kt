/*
 * Keeps items in a lock-free linked chain that is swapped at its head with the same retry pattern
 * as LockFreeQueue, but without a size cap, and lets each node's value be cleared in place. gc
 * walks the chain, tests each value and closes the matching ones by swapping them to null while
 * leaving their nodes linked. tryPop, forEach and size skip nodes emptied this way. Because tryPop
 * and gc both take a value only by swapping it to null, each value goes to just one of them.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits

internal class LockFreeStack<T> {
    /**
     * value is volatile and nullable so gc and tryPop can race on it; null marks a node whose
     * value is already taken.
     */
    private class Node<T>(var next: Node<T>?, value: T) {
        @Volatile
        var value: T? = value
    }

    companion object {
        // Field offsets used for compare-and-swap through Unsafe
        private val valueOffset: Long
        private val headOffset: Long

        init {
            valueOffset = Bits.unsafe.objectFieldOffset(Node::class.java.getDeclaredField("value"))
            headOffset = Bits.unsafe.objectFieldOffset(LockFreeStack::class.java.getDeclaredField("_head"))
        }
    }

    @Volatile
    private var _head: Node<T>? = null

    fun push(item: T) {
        val node = Node<T>(null, item)
        var head: Node<T>?
        var spin: SpinWait? = null
        var iterations = 0

        while (true) {
            head = this._head
            node.next = head
            if (Bits.unsafe.compareAndSwapObject(this, LockFreeStack.headOffset, head, node)) return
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
            if (head == null) return null
            if (Bits.unsafe.compareAndSwapObject(this, LockFreeStack.headOffset, head, head.next)) {
                // Unlinking the node is not enough: its value must still be claimed, and if gc
                // cleared it first or the claim fails, the loop moves on to the next node instead
                // of returning null.
                var result = head.value
                if (result != null) {
                    if (Bits.unsafe.compareAndSwapObject(head, LockFreeStack.valueOffset, result, null)) return result
                    result = null
                }
                continue
            }
            if (spin == null) {
                if (++iterations > 200) spin = SpinWait()
                continue
            }

            spin.spinOnce()
        }
    }

    fun gc(condition: (T) -> Boolean, closeFunc: (T) -> Unit) {
        // Collects the nodes that still hold a value, newest first, then visits them from the
        // oldest; the capacity comes from size, which walks the chain once more.
        val closeItems = ArrayList<Node<T>>(size)
        var node = this._head
        while (node != null) {
            val result = node.value
            if (result != null) closeItems.add(node)
            node = node.next
        }
        for (i in closeItems.size - 1 downTo 0) {
            node = closeItems[i]
            val result = node.value
            if (result != null && condition(result)) {
                // closeFunc runs only when this swap wins, so a value that tryPop has already
                // claimed is not closed.
                if (Bits.unsafe.compareAndSwapObject(node, LockFreeStack.valueOffset, result, null)) {
                    closeFunc(result)
                }
            }
        }
    }

    fun forEach(action: (T) -> Unit) {
        var node = this._head
        while (node != null) {
            val item = node.value
            if (item != null) action(item)
            node = node.next
        }
    }

    /**
     * Counts only nodes that still hold a value, walking the whole chain on each call.
     */
    val size: Int
        get() {
            var result = 0
            var node = this._head
            while (node != null) {
                if (node.value != null) result++
                node = node.next
            }
            return result
        }

    /**
     * Looks at the head node alone, so nodes emptied by gc keep this false even when size is 0.
     */
    val isEmpty: Boolean
        get() = _head == null
}
