package kd.bos.olapServer.replication

import kd.bos.olapServer.common.INVALID_LSN
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.concurrent.locks.ReentrantLock

/**
 * The master's state of one connected slave: its control channel (the socket it connected with)
 * and data channel, signal buffers, ids and replication progress.
 */
class SlaveNode(val controlChannel: SocketChannel) {
    var dataChannel: SocketChannel? = null
    var key: SelectionKey? = null

    /**
     * Each signal buffer holds 1024 bytes.
     */
    val readBuffer: ByteBuffer = ByteBuffer.allocate(bufferSize)
    val sendBuffer: ByteBuffer = ByteBuffer.allocate(bufferSize)

    var slaveId: Byte? = null
    var webPort: Int = 0

    /**
     * Asynchronous slaves are fed from the redo files on their own thread; synchronous ones get
     * every page as it is flushed.
     */
    var isAsync: Boolean = true

    /**
     * Both LSNs stay INVALID_LSN until they are set.
     */
    var startLSN: Long = INVALID_LSN
    var stopLSN: Long = INVALID_LSN
    /**
     * -1 means no ACK has been received yet.
     */
    var lastAck: Long = -1
    var lastAckTime: Long = 0
    var timeOutCount: Int = 0

    @Volatile
    var ready: Boolean = false

    @Volatile
    var asyThread: Thread? = null

    private val lock = ReentrantLock()

    /**
     * latch and unlatch must be called in pairs on the same thread; ReentrantLock throws
     * IllegalMonitorStateException on an unlock from a thread that does not hold it.
     */
    fun latch() {
        lock.lock()
    }

    fun unlatch() {
        lock.unlock()
    }

    /**
     * Stops sending, closes both channels and waits for the asynchronous thread unless called from
     * it.
     */
    fun close() {
        // Clearing ready first stops sending before the channels close.
        ready = false
        key?.cancel()
        controlChannel.close()
        dataChannel?.close()
        val thread = asyThread
        // Joining its own thread would never return.
        if (thread != null && thread !== Thread.currentThread()) {
            thread.join()
        }
        asyThread = null
    }

    override fun toString(): String {
        // remoteAddress throws ClosedChannelException on a closed channel, so null is shown
        // instead.
        val address = if (controlChannel.isOpen) controlChannel.remoteAddress else null
        return "slave$slaveId(address=$address, webPort=$webPort, isAsync=$isAsync, startLSN=$startLSN, lastAck=$lastAck)"
    }

    companion object {
        private const val bufferSize = 1024
    }
}
