/*
 * Runs the slave side of redo replication on its own thread. It opens a control socket and a data
 * socket to the configured peer and performs a handshake over the control socket. It then receives
 * fixed-size redo pages on the data socket and appends them to a local redo file. start() must be
 * called first: it connects, opens the redo file, sends CONTROL_CONNECT and launches run(), whose
 * selector loop dispatches control frames and data reads. Each control frame is a length byte that
 * counts itself, a type byte and a payload. Timeouts, peer closes and errors are resolved against
 * the shared ReplicationManager status, which also drives promotion to master through a single
 * switch thread.
 */
package kd.bos.olapServer.replication

import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicBoolean
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.getCurrentTime
import kotlin.concurrent.thread

/**
 * A thread that owns both sockets, the selector and the receive buffers. Only the run loop reads
 * from the channels, while the send methods may also be reached from a thread calling close().
 * When delayTimeStat is given, its begin is set to each page's LSN just before that page is
 * written.
 */
class RedoReceiver(
    private val conf: ReplicationConf,
    private val slaveLSNContext: SlaveLSNContext,
    private val context: ReplicationContext,
    private val delayTimeStat: TimeStatQueue? = null): Thread(RedoReceiver::class.java.name), Closeable {
    /**
     * Volatile because close() runs dealClose() on the caller's thread, and the loop in run() must
     * see the false it may set; start() sets it true before the thread begins.
     */
    @Volatile private var isRunning: Boolean = false

    /**
     * Holds raw control-channel bytes between reads; compact() in readControlChannel keeps a
     * partial frame here until the rest of it arrives.
     */
    private val signalReadBuffer: ByteBuffer = ByteBuffer.allocate(bufferSize)
    /**
     * Shared by all send methods, which are synchronized so that two threads never fill it at
     * once; outgoing frames are at most 15 bytes.
     */
    private val signalSendBuffer: ByteBuffer = ByteBuffer.allocate(bufferSize)
    /**
     * The redo page being filled from the data channel; it is complete only when its buffer has no
     * space remaining.
     */
    private val recvPage = WritedRedoPage()
    /**
     * Created in start(); readDataChannel dereferences it with !!, so no page may be handled
     * before start() succeeds.
     */
    private var redoFile: WritedRedoFile? = null

    /**
     * Opened at construction; start() reopens either channel if it was closed.
     */
    private var controlChannel = SocketChannel.open()
    private var dataChannel = SocketChannel.open()
    private val selector: Selector = Selector.open()
    /**
     * Kept so that dealNetworkException can cancel both selector registrations.
     */
    private var controlChannelKey: SelectionKey? = null
    private var dataChannelKey: SelectionKey? = null

    /**
     * Last page LSN announced by MASTER_CLOSE; it stays -1 until one arrives, and readDataChannel
     * compares every written page against it.
     */
    private var lastPage: Long = -1
    /**
     * System.nanoTime() of the latest KEEP_ALIVE, seeded in start(); dealTimeout measures silence
     * from it.
     */
    private var lastKeepAliveTime: Long = 0

    /**
     * Guards createThreadToSwitch so that only one SlaveToMaster thread is started per receiver.
     */
    private var isSwitching = AtomicBoolean(false)

    /**
     * Loops until isRunning is cleared, waiting up to one second per select. A select that returns
     * no ready keys counts as idle time for dealTimeout. Any exception is reported and the loop
     * goes on. Both channels and the redo file are closed only after the loop exits.
     */
    override fun run() {
        while (isRunning) {
            try {
                selector.select(selectTimeoutMs.toLong())
                val keys = selector.selectedKeys()
                if(keys.isEmpty()) {
                    dealTimeout()
                }

                val keyIter = keys.iterator()
                while (keyIter.hasNext()) {
                    val key = keyIter.next()
                    // The selector never clears selectedKeys itself, so a key left in the set
                    // would be handled again on the next pass.
                    keyIter.remove()
                    if (!key.isValid || !key.isReadable) {
                        continue
                    }
                    val sc = key.channel() as SocketChannel
                    // Only the two channels are registered, so any key that is not the control
                    // channel's belongs to the data channel.
                    if (sc == controlChannel) {
                        readControlChannel()
                    } else {
                        readDataChannel()
                    }
                }
                // Checked on every pass, idle ones included, so a VIP change is noticed within
                // about one select timeout.
                checkVip()
            } catch (e: Exception) {
                val olapLogger = ReplicationManager.logger
                if (olapLogger.isErrorEnabled) {
                    val message = "接收线程异常。"
                    olapLogger.olapWorkspace?.healthReports?.also {
                        val reportId = "${olapLogger.status.name}-ReplicationError-${getCurrentTime()}"
                        it.commit(HealthReport(reportId, null, "${olapLogger.status.name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code))
                    }
                    if (e == null) olapLogger.logger.error(message) else olapLogger.logger.error(message, e)
                }
            }
        }

        controlChannel.close()
        dataChannel.close()
        redoFile?.close()
    }

    /**
     * Reads whatever bytes are available, then handles every complete frame in the buffer.
     * Example: frames of 3 and 10 bytes arrive as 8 bytes. The 3-byte frame is handled,
     * hasCompleteSignal then sees 5 < 10 and stops, and compact() keeps those 5 bytes for the next
     * read.
     */
    private fun readControlChannel() {
        try {
            var readByte = controlChannel.read(signalReadBuffer)
            // A count of -1 means the peer closed the control socket; what follows depends on the
            // replication status.
            if(readByte == -1) {
                val olapLogger = ReplicationManager.logger
                if (olapLogger.isErrorEnabled) {
                    val message = "读取控制指令错误,readByte=-1"
                    olapLogger.olapWorkspace?.healthReports?.also {
                        val reportId = "${olapLogger.status.name}-ReplicationError-${getCurrentTime()}"
                        it.commit(HealthReport(reportId, null, "${olapLogger.status.name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code))
                    }
                    olapLogger.logger.error(message)
                }
                dealNetworkException()
                return
            }

            // Switches the buffer from filling to reading before frames are parsed.
            signalReadBuffer.flip()
            while(hasCompleteSignal(signalReadBuffer)) {
                dealSignal()
            }
            signalReadBuffer.compact()
        } catch (e: Exception) {
            val olapLogger = ReplicationManager.logger
            if (olapLogger.isErrorEnabled) {
                val message = "读取控制指令发生错误。"
                olapLogger.olapWorkspace?.healthReports?.also {
                    val reportId = "${olapLogger.status.name}-ReplicationError-${getCurrentTime()}"
                    it.commit(HealthReport(reportId, null, "${olapLogger.status.name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code))
                }
                if (e == null) olapLogger.logger.error(message) else olapLogger.logger.error(message, e)
            }
            dealNetworkException()
            return
        }
    }

    /**
     * Consumes one frame: it skips the length byte already checked by hasCompleteSignal, reads the
     * type byte, and leaves any payload to the handler. Each handler must read its whole payload,
     * or the next frame would be parsed from the wrong byte.
     */
    private fun dealSignal() {
        signalReadBuffer.get()
        val signal = SignalType.byteToSignalType(signalReadBuffer.get())
        if (signal != SignalType.KEEP_ALIVE) {
            // 心跳日志太多，不记录。
            val olapLogger = ReplicationManager.logger
            if (olapLogger.isInfoEnabled) {
                olapLogger.logger.info("RedoReceiver 接受到控制指令:$signal")
            }
        }

        when(signal) {
            SignalType.AGREE -> dealAgree()
            SignalType.DISAGREE -> dealDisagree()
            SignalType.KEEP_ALIVE -> dealKeepAlive()
            SignalType.MASTER_CLOSE -> dealMasterClose()
            else -> {
                throw Res.getRuntimeException(Res.RedoReceiverException_3)
            }
        }
    }

    /**
     * AGREE carries a third byte that names the request being answered, and this drives the
     * handshake. An accepted CONTROL_CONNECT sends DATA_CONNECT on the data socket, an accepted
     * DATA_CONNECT sends START_STREAM, and an accepted START_STREAM makes this node Slave. An
     * accepted END_STREAM stops the loop.
     */
    private fun dealAgree() {
        val type = SignalType.byteToSignalType(signalReadBuffer.get())
        when(type) {
            SignalType.CONTROL_CONNECT -> sendDataConnect()
            SignalType.DATA_CONNECT -> sendStartStream()
            SignalType.START_STREAM -> {
                // Registering a channel that is already registered with this selector updates the
                // existing key's interest set to reads.
                dataChannel.register(selector, SelectionKey.OP_READ)
                ReplicationManager.status = ReplicationStatus.Slave
            }
            SignalType.END_STREAM -> isRunning = false // 收到对端的确认结束指令后退出接收线程。
            SignalType.SWITCH_TO_MASTER -> {}
            else -> {
                throw Res.getRuntimeException(Res.RedoReceiverException_2)
            }
        }
    }

    /**
     * A refusal of any handshake step ends replication through dealClose; a refusal of anything
     * else is treated as a protocol error.
     */
    private fun dealDisagree() {
        val type = SignalType.byteToSignalType(signalReadBuffer.get())
        when(type) {
            SignalType.CONTROL_CONNECT,
            SignalType.DATA_CONNECT,
            SignalType.START_STREAM
            -> {
                dealClose()
                return
            }
            else -> throw Res.getRuntimeException(Res.RedoReceiverException_2)
        }
    }

    /**
     * Answers each heartbeat with the latest stored page and restarts the timeout clock.
     */
    private fun dealKeepAlive() {
        sendRedoAck()
        lastKeepAliveTime = System.nanoTime()
    }

    /**
     * MASTER_CLOSE carries the last page the master wrote. If that equals prePageLSN of
     * nextWritePage, the page is already stored, so the ack and the switch happen now. Otherwise
     * lastPage is remembered and readDataChannel sends the ack once that page is written.
     */
    private fun dealMasterClose() {
        lastPage = signalReadBuffer.long
        if(lastPage == LSNUtil.prePageLSN(slaveLSNContext.nextWritePage)) {
            sendMasterCloseAck(lastPage)
            // 全部接收到以后再开始创建线程去切换
            createThreadToSwitch()
        }
    }

    /**
     * Called after an idle select. Under 10 s since the last heartbeat nothing happens; over 60 s
     * the slave gives up and closes. Between the two it is handled as a network fault. Example: 25
     * s of silence gives a warning and then dealNetworkException.
     */
    private fun dealTimeout() {
        if(System.nanoTime() - lastKeepAliveTime < keepAliveTimeoutNs) return

        if(System.nanoTime() - lastKeepAliveTime > maxWaitVipNs) {
            val olapLogger = ReplicationManager.logger
            if (olapLogger.isErrorEnabled) {
                val message = "从结点 ${conf._node.serverID} 主动断开，待DBA处理"
                olapLogger.olapWorkspace?.healthReports?.also {
                    val reportId = "${olapLogger.status.name}-ReplicationError-${getCurrentTime()}"
                    it.commit(HealthReport(reportId, null, "${olapLogger.status.name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code))
                }
                olapLogger.logger.error(message)
            }
            // 把从库状态设成Unavailable，之后交由人工处理。
            dealClose()
            return
        }

        val olapLogger = ReplicationManager.logger
        if (olapLogger.isWarnEnabled) {
            val message = "已超时,当前状态：${ReplicationManager.status}"
            olapLogger.olapWorkspace?.healthReports?.also {
                val reportId = "${olapLogger.status.name}-ReplicationWarn-${getCurrentTime()}"
                it.commit(HealthReport(reportId, null, "${olapLogger.status.name}-ReplicationWarn: $message", HealthReportLevel.Warning, PrivilegeType.None.code))
            }
            olapLogger.logger.warn("已超时,当前状态：${ReplicationManager.status}")
        }
        dealNetworkException()
    }

    /**
     * As Slave, it asks the master to end the stream and keeps the loop running until AGREE
     * END_STREAM arrives. If that send throws, or in any other status, the loop stops at once. The
     * status becomes Unavailable in every case.
     */
    private fun dealClose() {
        when(ReplicationManager.status) {
            ReplicationStatus.Slave -> {
                try {
                    sendEndStream()
                } catch (e: Exception) {
                    isRunning = false
                }
            }
            else -> isRunning = false
        }

        // 关闭后把从库状态设成Unavailable
        ReplicationManager.status = ReplicationStatus.Unavailable
    }

    /**
     * Cancels both selector registrations so the channels are no longer selected, then acts by
     * status. Unavailable closes, Transfering starts the switch, and Slave and Backup do nothing
     * more. Any other status throws NotSupportedException.
     */
    private fun dealNetworkException() {
        val olapLogger = ReplicationManager.logger
        if (olapLogger.isWarnEnabled) {
            val message = "网络异常,当前状态：${ReplicationManager.status}"
            olapLogger.olapWorkspace?.healthReports?.also {
                val reportId = "${olapLogger.status.name}-ReplicationWarn-${getCurrentTime()}"
                it.commit(HealthReport(reportId, null, "${olapLogger.status.name}-ReplicationWarn: $message", HealthReportLevel.Warning, PrivilegeType.None.code))
            }
            olapLogger.logger.warn("网络异常,当前状态：${ReplicationManager.status}")
        }
        controlChannelKey?.cancel()
        dataChannelKey?.cancel()

        when(ReplicationManager.status) {
            ReplicationStatus.Slave -> {
            }
            ReplicationStatus.Unavailable -> dealClose()
            ReplicationStatus.Transfering -> { createThreadToSwitch() }
            ReplicationStatus.Backup -> return
            else -> throw NotSupportedException()
        }
    }

    /**
     * Reads into the current page until its buffer is full; a partial page waits for later reads.
     * A full page must carry the LSN the slave expects next, or replication is closed. After the
     * write, order matters: lastPage is compared while nextWritePage still names the page just
     * written, and only then does the position advance and REDO_ACK report prePageLSN of the new
     * position.
     */
    private fun readDataChannel() {
        try {
            val readByte = dataChannel.read(recvPage.buffer)
            if (readByte == -1) {
                val olapLogger = ReplicationManager.logger
                if (olapLogger.isErrorEnabled) {
                    val message = "读取数据指令错误,readByte=-1"
                    olapLogger.olapWorkspace?.healthReports?.also {
                        val reportId = "${olapLogger.status.name}-ReplicationError-${getCurrentTime()}"
                        it.commit(HealthReport(reportId, null, "${olapLogger.status.name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code))
                    }
                    olapLogger.logger.error(message)
                }
                dealNetworkException()
                return
            }

            if(!recvPage.buffer.hasRemaining()) {
                val olapLogger = ReplicationManager.logger
                if (recvPage.pageLSN != slaveLSNContext.nextWritePage) {
                    if (olapLogger.isErrorEnabled) {
                        val message = "slave期待收到page:${slaveLSNContext.nextWritePage},却收到为page:${recvPage.pageLSN}"
                        olapLogger.olapWorkspace?.healthReports?.also {
                            val reportId = "${olapLogger.status.name}-ReplicationError-${getCurrentTime()}"
                            it.commit(HealthReport(reportId, null, "${olapLogger.status.name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code))
                        }
                        olapLogger.logger.error(message)
                    }
                    dealClose()
                    return
                }
                delayTimeStat?.begin = slaveLSNContext.nextWritePage
                redoFile!!.writePage(recvPage)
                // Clears the buffer so that the next read starts a new page.
                recvPage.buffer.clear()
                if (lastPage == slaveLSNContext.nextWritePage) {
                    sendMasterCloseAck(lastPage)
                    // 全部接收到以后再开始创建线程去切换
                    createThreadToSwitch()
                }
                // Advanced after the lastPage check so that the check sees the LSN of the page
                // just written.
                slaveLSNContext.nextWritePage = LSNUtil.nextPageLSN(slaveLSNContext.nextWritePage)
                sendRedoAck()
            }
        } catch (e: Exception) {
            val olapLogger = ReplicationManager.logger
            if (olapLogger.isErrorEnabled) {
                val message = "读取数据指令发生错误。"
                olapLogger.olapWorkspace?.healthReports?.also {
                    val reportId = "${olapLogger.status.name}-ReplicationError-${getCurrentTime()}"
                    it.commit(HealthReport(reportId, null, "${olapLogger.status.name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code))
                }
                if (e == null) olapLogger.logger.error(message) else olapLogger.logger.error(message, e)
            }
            dealNetworkException()
            return
        }
    }

    /**
     * First frame of the handshake, sent from start(). Its length of 15 counts the length byte,
     * the type byte, the server id byte, the md5 bytes and the 4-byte web port.
     */
    @Synchronized
    private fun sendControlConnect() {
        signalSendBuffer.clear()
        // len type id md5 webPort
        val len:Byte = 15
        signalSendBuffer.put(len)

        val cmdType = SignalType.CONTROL_CONNECT.code
        signalSendBuffer.put(cmdType)
        signalSendBuffer.put(conf._node.serverID.toByte())
        val slaveConfigMd5 = context.configMd5
        signalSendBuffer.put(slaveConfigMd5)
        signalSendBuffer.putInt(context.webPort)
        writeBuffer(controlChannel, signalSendBuffer)
    }
    /**
     * Sent on the data socket rather than the control socket, so the server id arrives on the
     * connection that will carry pages.
     */
    @Synchronized
    private fun sendDataConnect() {
        signalSendBuffer.clear()
        // len   type   SlaveId
        val len:Byte = 3
        signalSendBuffer.put(len)

        val cmdType = SignalType.DATA_CONNECT.code
        signalSendBuffer.put(cmdType)
        signalSendBuffer.put(conf._node.serverID.toByte())
        writeBuffer(dataChannel, signalSendBuffer)
    }
    /**
     * Length 10 is the length byte, the type byte and an 8-byte LSN; it asks the master to stream
     * from nextWritePage.
     */
    @Synchronized
    private fun sendStartStream() {
        signalSendBuffer.clear()
        // len   type  startLSN
        val len:Byte = 10
        signalSendBuffer.put(len)

        val cmdType = SignalType.START_STREAM.code
        signalSendBuffer.put(cmdType)
        signalSendBuffer.putLong(slaveLSNContext.nextWritePage)
        writeBuffer(controlChannel, signalSendBuffer)
    }
    /**
     * Same 10-byte layout as START_STREAM with a zero LSN; the loop stops only when the master's
     * AGREE END_STREAM arrives.
     */
    @Synchronized
    private fun sendEndStream() {
        signalSendBuffer.clear()
        val len:Byte = 10
        signalSendBuffer.put(len)

        val cmdType = SignalType.END_STREAM.code
        signalSendBuffer.put(cmdType)
        signalSendBuffer.putLong(0)
        writeBuffer(controlChannel, signalSendBuffer)
    }
    /**
     * Reports prePageLSN of nextWritePage as the page acknowledged, since nextWritePage names the
     * page not yet received.
     */
    @Synchronized
    private fun sendRedoAck() {
        signalSendBuffer.clear()
        // len   type  lsn
        val len:Byte = 10
        signalSendBuffer.put(len)

        val cmdType = SignalType.REDO_ACK.code
        signalSendBuffer.put(cmdType)
        signalSendBuffer.putLong(LSNUtil.prePageLSN(slaveLSNContext.nextWritePage))
        writeBuffer(controlChannel, signalSendBuffer)
    }

    /**
     * Sent only by checkVip, right after the status moves from Slave to Transfering.
     */
    @Synchronized
    private fun sendSwitchToMaster() {
        signalSendBuffer.clear()
        // len   type   SlaveId
        val len:Byte = 3
        signalSendBuffer.put(len)

        val cmdType = SignalType.SWITCH_TO_MASTER.code
        signalSendBuffer.put(cmdType)
        signalSendBuffer.put(conf._node.serverID.toByte())
        writeBuffer(controlChannel, signalSendBuffer)
    }
    // 主库关闭ack
    @Synchronized
    private fun sendMasterCloseAck(lastPage: Long) {
        // Echoes the master's last page once the slave holds every page up to it.
        signalSendBuffer.clear()
        // len   type   last_lsn
        val len:Byte = 10
        signalSendBuffer.put(len)

        val cmdType = SignalType.MASTER_CLOSE_ACK.code
        signalSendBuffer.put(cmdType)
        signalSendBuffer.putLong(lastPage)
        writeBuffer(controlChannel, signalSendBuffer)
    }

    /**
     * Connects both sockets in blocking mode to the same host and port, opens the redo file, and
     * only then makes the channels non-blocking and registers them for reads. Any failure closes
     * the receiver and throws, so the thread is not started. isRunning must be true before
     * super.start(), or run() would exit at once.
     */
    override fun start() {
        try {
            if (!controlChannel.isOpen) {
                controlChannel = SocketChannel.open()
            }
            controlChannel.connect(InetSocketAddress(conf._slave.host, conf._slave.port))

            if (!dataChannel.isOpen) {
                dataChannel = SocketChannel.open()
            }
            dataChannel.connect(InetSocketAddress(conf._slave.host, conf._slave.port))

            redoFile = WritedRedoFile(conf._node.redoPath, slaveLSNContext, conf._node.redoKeepSegments)
        } catch (ex: Exception) {
            close()
            val olapLogger = ReplicationManager.logger
            if (olapLogger.isErrorEnabled) {
                val message = Res.format(Res.RedoReceiverException_1, conf._slave.host, conf._slave.port)
                olapLogger.olapWorkspace?.healthReports?.also {
                    val reportId = "${olapLogger.status.name}-ReplicationError-${getCurrentTime()}"
                    it.commit(HealthReport(reportId, null, "${olapLogger.status.name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code))
                }
                if (ex == null) olapLogger.logger.error(message) else olapLogger.logger.error(message, ex)
            }
            throw Res.getRuntimeException(Res.RedoReceiverException_1, conf._slave.host, conf._slave.port)
        }

        controlChannel.configureBlocking(false)
        dataChannel.configureBlocking(false)
        controlChannelKey = controlChannel.register(selector, SelectionKey.OP_READ)
        dataChannelKey = dataChannel.register(selector, SelectionKey.OP_READ)

        sendControlConnect()
        isRunning = true
        // 先赋成系统时间
        lastKeepAliveTime = System.nanoTime()

        super.start()
    }

    /**
     * Can run on another thread: dealClose either ends the stream or stops the loop, join() waits
     * for run() to exit, and then the redo file is closed.
     */
    override fun close() {
        dealClose()
        join()
        redoFile?.close()
    }

    /**
     * compareAndSetStatus lets only one caller move the status from Slave to Transfering, so
     * SWITCH_TO_MASTER is sent once per change.
     */
    private fun checkVip() {
        if(ReplicationManager.isVipHost
            && ReplicationManager.compareAndSetStatus(ReplicationStatus.Slave, ReplicationStatus.Transfering)) {
            sendSwitchToMaster()
        }
    }

    /**
     * 状态为Transfering时创建线程把从库切成主库，只创建一次。
     */
    private fun createThreadToSwitch() {
        if(ReplicationManager.status != ReplicationStatus.Transfering) {
            return
        }
        if(isSwitching.compareAndSet(false, true)) {
            ReplicationManager.switchThread = thread (name = "SlaveToMaster") {
                ReplicationManager.slaveToMaster()
            }
        }
        return
    }

    /**
     * The first unread byte is the frame length, counting itself, and get(position) peeks at it
     * without moving the position. A frame is complete once that many bytes remain. Example: 7
     * bytes remaining with a first byte of 10 gives false.
     */
    private fun hasCompleteSignal(buffer: ByteBuffer) : Boolean {
        if (buffer.remaining() == 0) return false
        if (buffer.remaining() < buffer.get(buffer.position())) return false
        return true
    }

    /**
     * Flips the filled buffer and writes until it is empty, since a non-blocking write may send
     * only part of it. On failure it reports the error, runs dealNetworkException and returns
     * without rethrowing.
     */
    private fun writeBuffer(channel: SocketChannel, buffer: ByteBuffer) {
        buffer.flip()
        while(buffer.hasRemaining()) {
            try {
                channel.write(buffer)
            } catch (e: Exception) {
                e.printStackTrace()
                val olapLogger = ReplicationManager.logger
                if (olapLogger.isErrorEnabled) {
                    val message = "写socket发生错误。"
                    olapLogger.olapWorkspace?.healthReports?.also {
                        val reportId = "${olapLogger.status.name}-ReplicationError-${getCurrentTime()}"
                        it.commit(HealthReport(reportId, null, "${olapLogger.status.name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code))
                    }
                    if (e == null) olapLogger.logger.error(message) else olapLogger.logger.error(message, e)
                }
                dealNetworkException()
                return
            }
        }
    }
    companion object {
        /**
         * Capacity of both control-frame buffers.
         */
        private const val bufferSize: Int = 1024
        /** select 等待超时时间（毫秒） */
        private const val selectTimeoutMs: Long = 1000
        /** 离最后一次keepAlive超过10秒后进行超时处理 */
        private const val keepAliveTimeoutNs: Long = 10000000000L

        /** 离最后一次keepAlive超过60秒后，从库主动断开 */
        private const val maxWaitVipNs: Long = 60000000000
    }
}
