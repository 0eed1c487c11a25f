/*
 * Buffers messages for one cube and writes them through the abstract writeCore, flushCore and
 * closeCore hooks, with a CAS-based lock letting one thread at a time run those hooks. A writer
 * that wins the lock first writes one batch of queued messages and then writes its own message
 * directly. A writer that loses the lock pushes its message onto the lock-free queue instead.
 * Either way the plugin signals its parent once per to-do cycle, and the parent's background
 * thread later calls tryWriteQueueMessage and tryFlush to drain and flush. close takes the lock,
 * drains and flushes what is left, then calls closeCore.
 */
package kd.bos.olapServer.storages.plugins

import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.collections.LockFreeQueue
import kd.bos.olapServer.collections.SpinWait
import kd.bos.olapServer.tools.Res

abstract class CubeMessagePlugin<TMessage>(
    pluginContext: CubeWorkspacePluginContext,
    private val parent: OlapMessagePlugin<TMessage, out CubeMessagePlugin<TMessage>>,
    blockSize: Int = 512,
    allowDiscard: Boolean = false
) :
    CubeWorkspacePlugin(
        pluginContext
    ), Closeable {
    private companion object {
        /**
         * Values of _lock: Freed means no thread holds it, and Locked means one thread owns
         * writeCore, flushCore and closeCore.
         */
        private const val Freed = 0
        private const val Locked = 1
    }

    private val _queue = LockFreeQueue<TMessage>(
        blockSize, allowDiscard
    )
    private val _lock = AtomicInteger()
    /**
     * Set after any message reaches writeCore and cleared only after flushCore runs, so a flush
     * with nothing written since the last one is skipped.
     */
    private var _needFlush = false
    private var _isClosed = false
    // 1 while this plugin is queued for the background consumer, 0 otherwise
    private var _atToDoList = AtomicInteger()
    private val writeListCache = AtomicReference<MutableList<TMessage>?>()


    fun write(message: TMessage) {
        if (_isClosed) {
            onCubeClosed()
            return
        }
        // The CAS never waits, so a concurrent writer just queues its message. Writing one queued
        // batch first (once=true) puts earlier messages ahead of this one without making the
        // writer loop over a long backlog.
        if (_lock.compareAndSet(Freed, Locked)) {
            try {
                writeQueueMessage(true)
                writeCore(message)
                _needFlush = true
            } finally {
                _lock.set(Freed)
            }
        } else {
            _queue.push(message)
        }
        // Only the writer that moves the flag from 0 to 1 signals, so the parent's queue gets one
        // entry per cycle; this call may block while that bounded queue is full.
        if (_atToDoList.compareAndSet(0, 1)){
            parent.internalSignalWrite(this)
        }
    }

    internal fun tryWriteQueueMessage():Boolean {
        return  tryRun{ writeQueueMessage(false) }
    }

    private inline fun tryRun(action:()->Unit) :Boolean{
        return if (_lock.compareAndSet(Freed, Locked)) {
            // Cleared before the action runs, so a write arriving during the drain signals the
            // parent again rather than leaving its message unnoticed in the queue.
            _atToDoList.set(0)
            try {
                if (!_isClosed) {
                    action.invoke()
                }
            } finally {
                _lock.set(Freed)
            }
            // Reports true whenever the lock was taken, even if the plugin was closed and the
            // action was skipped.
            true
        } else {
            false
        }
    }

    /**
     * Blocks until the lock is free. The lock is not reentrant, so calling this while the same
     * thread already holds it, including from inside action, spins forever.
     */
    fun runWithLock(action: () -> Unit){
        waitLock()
        try {
            action()
        }finally {
            _lock.set(Freed)
        }

    }

    private fun onCubeClosed() {
        // With discarding allowed, a write after close is dropped silently; otherwise it throws.
        if (_queue.allowDiscard) {
            return
        }
        throw Res.getRuntimeException(Res.TransactionManagerException_1)
    }

    private fun writeQueueMessage(once:Boolean) {
        if(_queue.isEmpty){
            return
        }
        // getAndSet(null) gives the cached list to this call alone; a new list is made when none
        // is cached.
        val list = writeListCache.getAndSet(null) ?: java.util.ArrayList<TMessage>()
        try {
            // With once=false, batches are popped until one comes back empty; with once=true
            // exactly one batch is written.
            do {
                _queue.popTo(list)
            } while (writeQueueMessageCore(list)&&!once  )
        } finally {
            // only small lists are kept for reuse
            if (list.size < 64) {
                list.clear()
                writeListCache.set(list)
            }
        }
    }

    private fun writeQueueMessageCore(list:MutableList<TMessage>):Boolean{
        if (list.isEmpty()) {
            return false
        }
        // Writes from the last index down to the first. A failing message is reported to the
        // parent, and the rest of the batch is still written.
        for (i in list.size-1 downTo 0) {
            try {
                writeCore(list[i])
            } catch (ex: Throwable) {
                parent.internalOnError(ex)
            }
        }
        list.clear()
        _needFlush=true
        return true
    }

    protected abstract fun writeCore(message: TMessage)

    internal fun tryFlush():Boolean {
        return  tryRun{ writeQueueMessageAndFlush() }
    }

    private fun writeQueueMessageAndFlush(){
        writeQueueMessage(false)
        if(_needFlush){
            flushCore()
            _needFlush=false
        }
    }

    // busy-spins first, then falls back to SpinWait after 200 failed attempts
    private fun waitLock(){
        var spin:SpinWait? = null
        var iterations = 0
        while (!_lock.compareAndSet(Freed, Locked)) {
            if(spin==null)
            {
                ++iterations
                if (iterations > 200) {
                     spin = SpinWait()
                }
            }else{
                spin.spinOnce()
            }
        }
    }


    protected abstract fun flushCore()

    fun isClosed():Boolean{
        return _isClosed
    }

    override fun close() {
        // Checked again under the lock so that concurrent close calls run closeCore only once.
        // _isClosed is set before the final drain, so later writes go to onCubeClosed.
        if (!_isClosed)
        {
            runWithLock{
                if (!_isClosed)
                {
                    _isClosed = true
                    writeQueueMessageAndFlush()
                    closeCore()
                }

            }
        }
    }

    protected abstract fun  closeCore();


}
