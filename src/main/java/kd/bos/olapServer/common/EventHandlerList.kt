/*
 * Holds event handlers in an atomically swapped immutable list, so handlers can be added and
 * removed from several threads without locks, and invoking calls the current handlers in the order
 * they were added.
 */
package kd.bos.olapServer.common

import java.util.concurrent.atomic.AtomicReference

class EventHandlerList<TSender, TEventArgs> {
    private val _eventHandlers = AtomicReference<List<Function2<TSender, TEventArgs, kotlin.Unit>>?>();
    infix operator fun plusAssign(observer: Function2<TSender, TEventArgs, kotlin.Unit>) {
        while (true) {
            val oldList = _eventHandlers.get();
            val newList = if (oldList == null) listOf(observer) else oldList + observer;
            // Retries when another thread changed the list after it was read.
            if (_eventHandlers.compareAndSet(oldList, newList)) break;
        }
    }

    infix operator fun minusAssign(observer: Function2<TSender, TEventArgs, kotlin.Unit>) {
        while (true) {
            val oldList = _eventHandlers.get();
            val newList = if (oldList == null) null else oldList - observer;
            if (_eventHandlers.compareAndSet(oldList, newList)) break;
        }
    }

    operator fun invoke(sender: TSender, args: TEventArgs) {
        // Reads one snapshot, so handlers added or removed during the loop take effect on the next
        // call.
        val currentList = _eventHandlers.get();
        if (currentList != null && currentList.isNotEmpty()) {
            currentList.forEach { it(sender, args) };
        }
    }
}
