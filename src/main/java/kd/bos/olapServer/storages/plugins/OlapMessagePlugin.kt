/*
 * Routes messages to per-cube CubeMessagePlugin instances and runs one background thread that
 * drains and flushes them. Cube plugins signal the BackgroundConsumer when they hold queued
 * messages. The consumer drains each signalled plugin, remembers it as needing a flush, and
 * flushes all such plugins once no signal has arrived for 500 ms. Subclasses supply onError, which
 * receives both per-message write failures and consumer-loop failures. close stops the thread
 * through a sentinel message and waits up to 20 seconds for it.
 */
package kd.bos.olapServer.storages.plugins

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

import kd.bos.olapServer.common.NotSupportedException

import kotlin.concurrent.thread

abstract class OlapMessagePlugin<TMessage, TCubePlugin : CubeMessagePlugin<TMessage>>
    (pluginContext: OlapWorkspacePluginContext,
     autoCreateCubePlugin: Boolean = false
)
    : OlapWorkspaceBasicPlugin<TCubePlugin>(pluginContext, autoCreateCubePlugin), Closeable {

    companion object {
        /**
         * Bound of the consumer's queue: put blocks once 1024 entries are waiting, which stalls
         * signalling writers until the consumer catches up.
         */
        private const val Queue_Capacity = 1024

        /**
         * Sentinel queued by close; a plain Object can't be confused with a plugin in run.
         */
        private val closeThreadMessage = Object()
    }

    protected abstract fun onError(ex: Throwable)

    internal fun internalOnError(ex: Throwable) {
        onError(ex)
    }

    internal fun internalSignalWrite(cubePlugin: CubeMessagePlugin<TMessage>) {
        _consumer.signalWrite(cubePlugin)
    }

    protected fun writeMessage(cubeName: String, msg: TMessage) {
        // Nothing is written when getOrCreateCubePlugin returns null.
        getOrCreateCubePlugin(cubeName)?.write(msg)
    }

    /**
     * Must be initialized before _thread, because that thread starts as soon as its property is
     * initialized and immediately calls _consumer.run.
     */
    private val _consumer = BackgroundConsumer()

    private val _thread = thread(name = this::class.java.name) {
            _consumer.run()
    }

    inner class BackgroundConsumer {
        private val _dirtyPlugins = ArrayBlockingQueue<Any>(Queue_Capacity)
        private var _isClosed = false

        /**
         * Touched only on the consumer thread, through writeMessage and flush, so a plain HashSet
         * holds each pending plugin once.
         */
        private val _needFlushPlugins = HashSet<CubeMessagePlugin<TMessage>>()


        fun signalWrite(cubePlugin: CubeMessagePlugin<TMessage>) {
            _dirtyPlugins.put(cubePlugin)
        }

        fun run() {
            do {
                try {
                    // while plugins await a flush, wait only briefly so they get flushed when idle
                    val msg = if (!_needFlushPlugins.isEmpty())
                        _dirtyPlugins.poll(500, TimeUnit.MILLISECONDS)
                    else
                        _dirtyPlugins.take()


                    // A null result means the 500 ms poll timed out while plugins were still
                    // pending, which is the idle point where they get flushed.
                    if (msg == null) {
                        flush()
                        continue
                    } else if (msg == closeThreadMessage) {
                        return
                    }

                    if (msg is CubeMessagePlugin<*>) {
                        @Suppress("UNCHECKED_CAST")
                        writeMessage(msg as CubeMessagePlugin<TMessage>)
                    } else {
                        throw NotSupportedException()
                    }
                } catch (ex: Throwable) {
                    // Any failure is passed to onError. If onError itself throws, the error is
                    // printed and the loop keeps running until closed.
                    try {
                        onError(ex)
                    } catch (ex: Throwable) {
                        println(ex.message)
                        ex.printStackTrace()
                    }

                }
            } while (!_isClosed)
        }

        private fun writeMessage(cubePlugin: CubeMessagePlugin<TMessage>) {
            // If the plugin's lock is busy, the plugin is queued again rather than dropped. Its
            // to-do flag stays 1, because tryRun resets it only after taking the lock, so writers
            // do not add it a second time.
            if (cubePlugin.tryWriteQueueMessage()) {
                _needFlushPlugins.add(cubePlugin)
            } else {
                _dirtyPlugins.put(cubePlugin)
                java.lang.Thread.yield()
            }

        }

        private fun flush() {
            if (!_needFlushPlugins.isEmpty()) {
                // Plugins whose lock is busy stay in the set for the next idle pass; the others
                // leave it once flushed.
                val reTryList = ArrayList<CubeMessagePlugin<TMessage>>()
                for (element in _needFlushPlugins) {
                    if (!element.tryFlush()) {
                        reTryList.add(element)
                        java.lang.Thread.yield()
                    }
                }

                _needFlushPlugins.clear()
                _needFlushPlugins.addAll(reTryList)

            }

        }

        fun isClosed(): Boolean {
            return _isClosed
        }

        fun close() {
            // The flag alone would not wake a blocked take(), so the sentinel is also queued, and
            // run returns as soon as it reads it.
            _isClosed = true
            _dirtyPlugins.put(closeThreadMessage)
        }

    }

    fun isClosed(): Boolean {
        return _consumer.isClosed()
    }

    override fun close() {
        if (!isClosed()) {
            _consumer.close()
            // Waits at most 20000 ms, so close returns even if the thread is still running at that
            // point.
            _thread.join(20000)
        }
    }

}
