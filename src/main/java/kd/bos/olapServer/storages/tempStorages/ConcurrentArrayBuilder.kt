/*
 * Builds count items in parallel on whichever threads read result. Each thread claims item indexes
 * from a shared atomic counter, builds them with itemBuilder, and stores them in a shared array.
 * The thread that finishes the last item converts the array with arrayBuilder, computes the
 * result, and signals the waiting threads under the lock. Until then, items returns an empty
 * array.
 */
package kd.bos.olapServer.storages.tempStorages

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ConcurrentArrayBuilder<TItem:Any,TResult>(
    val count: Int,
    private val arrayBuilder: (Array<Any?>) -> Array<TItem>,
    private val itemBuilder: (Int) -> TItem,
    private val resultBuilder: (Array<TItem>) -> TResult){
    private val _items=arrayOfNulls<Any?>(count)
    @Volatile
    private var _itemsNotNulls=arrayBuilder(arrayOf())
    /**
     * Next index to claim; it can grow past count as threads overshoot, which createItem treats as
     * no work left.
     */
    private val _createItemIndex = AtomicInteger()
    /**
     * Counts built items; only the increment that reaches exactly count publishes the result.
     */
    private val _finishedItemCount = AtomicInteger()
    private val _statesLock=ReentrantLock()
    private val _finished=_statesLock.newCondition()
    @Volatile
    private var _result:TResult?=null
    val result:TResult
        get() {
            return _result?:createCore()
        }

    val items:Array<TItem>
        get() = _itemsNotNulls

    // Helps building the remaining items, then waits until the last finished item publishes the result.
    private fun createCore():TResult {
        if (_createItemIndex.get() < count) {
            while (createItem()) {}
        }
        _statesLock.lockInterruptibly()
        try {

            var r=_result
            // Rechecks _result after each wake-up or 30-minute timeout, so spurious wake-ups are
            // covered.
            while (r==null){
                _finished.await(30, TimeUnit.MINUTES)
                r=_result
            }
            return r
        } finally {
            _statesLock.unlock()
        }
    }

    private fun createItem(): Boolean {
        val createItemIndex=_createItemIndex.getAndIncrement()
        if (createItemIndex >= count) return false;
        val item=itemBuilder(createItemIndex)
        _items.set(createItemIndex,item)
        val finishedCount=_finishedItemCount.incrementAndGet()
        // With count 3, the three increments return 1, 2 and 3; only the thread that sees 3 builds
        // the result, and it stops its loop.
        if (finishedCount == count) {
            val items=arrayBuilder(_items)
            _itemsNotNulls=items
            // _result is written before taking the lock to signal, so a waiter that checks it
            // under the lock either sees it or is already waiting for the signal.
            _result=resultBuilder(items)
            _statesLock.withLock {
                _finished.signalAll()
            }
            return false;
        }
        return true;
    }
}
