/*
 * Runs a non-blocking selector thread that accepts sockets from the configured slave host, parses
 * length-prefixed control frames from each one and answers them with AGREE or DISAGREE frames. A
 * slave first sends CONTROL_CONNECT on one socket, then DATA_CONNECT on a second socket, which is
 * moved onto the matching control node as its data channel, then START_STREAM, which marks the
 * node ready. Redo pages then flow either through sync() on the caller's thread for synchronous
 * nodes or through a per-node thread that reads TransferredRedoFile for asynchronous ones. Each
 * loop pass also sends keep-alives, drops silent slaves, watches the VIP and drives the
 * master-to-slave switch. start() must precede any work, and close() stops the loop and waits for
 * its cleanup.
 */
package kd.bos.olapServer.replication

import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import kd.bos.olapServer.replication.ReplicationManager.logger
import kd.bos.olapServer.tools.Res
import kotlin.concurrent.thread

/**
 * @param context 提供本机镜像配置的 md5，用于校验从机配置是否一致。
 * @param AckTimeStat 用于记录同步写算法的执行耗时，统计日志同步造成的延迟。不要求同步写必须使用。
 */
class RedoSender(
    private val conf: ReplicationConf,
    private val masterLSNContext: MasterLSNContext,
    private val context: ReplicationContext,
    private val AckTimeStat: TimeStatQueue? = null)
    :Thread(RedoSender::class.java.name){
    /**
     * Slave channels are registered with this selector only from the selector thread, while the
     * server socket is registered in start() before that thread runs.
     */
    private val selector = Selector.open()
    private val serverSocket = ServerSocketChannel.open()
    // sync() walks the slaves on the writing thread while the selector thread adds and removes
    // them, and a failed write closes (removes) a slave during the walk
    private val slaves = ConcurrentHashMap<SocketChannel, SlaveNode>()
    /**
     * close() writes this flag from another thread, and sync() reads it on the writing thread.
     */
    @Volatile
    private var isRunning = false
    /**
     * Only the selector thread reads or writes this field and the two below it.
     */
    private var lastKeepAliveTime = 0L
    /**
     * Ensures MASTER_CLOSE goes out once, not on every loop pass while the status stays
     * Transfering.
     */
    private var isSwitching = false
    /**
     * Seeded in start() and refreshed on each pass that finds the VIP on this host.
     */
    private var lastVipTime = 0L
    init {
        // A channel must be non-blocking before it can be registered with a selector.
        serverSocket.configureBlocking(false)
    }
    override fun run(){
        try {
            while (isRunning) {
                // The one-second timeout lets the keep-alive, switch and VIP checks run even when
                // no socket has traffic.
                selector.select(selectTimeoutMs)
                var keys = selector.selectedKeys()
                keepAlive()
                var keyIter = keys.iterator()
                while (keyIter.hasNext()) {
                    var key = keyIter.next()
                    // The selector never clears its selected set itself, so a key left in it would
                    // be handled again on the next pass.
                    keyIter.remove()
                    // A key can already be cancelled by closeSlave() earlier in the same batch.
                    if (!key.isValid) {
                        continue
                    }
                    if (key.isAcceptable) {
                        accept(key)
                    }
                    if (key.isReadable) {
                        read(key)
                    }
                }
                checkSwitch()
                checkVip()
            }
        }
        catch (e:Exception){
            logger.error("发送线程 异常退出。",e)
        }
        finally {
            // Runs whether the loop ended through close() or an exception, so every slave socket,
            // the selector and the listening port are released.
            for(salve in slaves){
                salve.value.close()
            }
            selector.close()
            serverSocket.close()
        }
    }

    /**
     * The accepted socket is still unclassified; its first frame decides whether it becomes a
     * control node or is folded in as a data channel.
     */
    fun accept(key:SelectionKey){
        val ssc = key.channel() as ServerSocketChannel
        val clientChannel = ssc.accept()
        val port = clientChannel.socket().port
        val ipAddress = clientChannel.socket().inetAddress.hostAddress
        // Only the configured slave host may connect; other sockets are closed and never
        // registered.
        if (ipAddress != conf._slave.host){
            logger.info("不合法的连接，IP: $ipAddress, Port: $port。")
            clientChannel.close()
            return
        }
        clientChannel.configureBlocking(false)
        val slave = SlaveNode(clientChannel)
        // Only reads are watched; replies are written by spinning in writeBuffer().
        slave.key = clientChannel.register(selector, SelectionKey.OP_READ)

        slaves[clientChannel] = slave
    }
    /**
     * Appends new bytes to the node's buffer, flips it, consumes every complete frame, then
     * compacts it so a partial frame stays at the front for the next read.
     */
    fun read(key:SelectionKey) {
        var sc = key.channel() as SocketChannel
        if (!slaves.containsKey(sc)) {
            // This throw is outside the try below, so it reaches run()'s catch and ends the sender
            // thread.
            throw Res.getRuntimeException(Res.RedoSenderException_2)
        }
        var slave = slaves[sc]!!
        try {
            val readByte = sc.read(slave.readBuffer)
            // -1 means the peer closed its end.
            if (readByte == -1) {
                closeSlave(slaves[sc]!!)
                return
            }
            slave.readBuffer.flip()
            while (hasCompleteSignal(slave.readBuffer)) {
                dealCmd(slave)
            }
            slave.readBuffer.compact()
        } catch (e: Exception) {
            closeSlave(slaves[sc]!!)
            return
        }
    }
    /**
     * Applies only while Master: once more than 10 s pass without the VIP being seen here, the
     * node demotes itself to Unavailable. For example, if the VIP leaves at time t, the passes log
     * warnings until t+10 s, and the first pass after that sets Unavailable.
     */
    private fun checkVip(){
        if(ReplicationManager.status != ReplicationStatus.Master){
            return
        }
        var now = System.nanoTime()
        if(now - lastVipTime > maxVipWaitTime){
            logger.warn("vip 检测间隔超过10s")
            if(!ReplicationManager.isVipHost){
                logger.error("vip 不在本机,不能作为Master")
                ReplicationManager.status = ReplicationStatus.Unavailable
                return
            }
        }
        if(ReplicationManager.isVipHost){
            lastVipTime = now
        }
        else {
            logger.warn("检测vip 不在本机")
        }
    }
    fun byteToHex(b:Byte):String?{
        // Masking with 0xFF gives the unsigned value, so byte -1 becomes "ff" and byte 10 becomes
        // "a", then is padded to "0a".
        var hex = Integer.toHexString(b.toInt() and 0xFF)
        if (hex.length < 2) {
            hex = "0$hex"
        }
        return hex
    }
    private fun printBuffer(buffer: ByteBuffer) {
        var result = StringBuilder("")
        // Dumps the whole backing array, including bytes outside position and limit.
        val bs = buffer.array()
        bs.forEach{it -> result.append(byteToHex(it) + " ")}
        logger.info("readbuffer内容:$result")
    }
    /**
     * A frame is [total length][signal code][payload]; handlers read their payload in place, which
     * advances the buffer position. Exceptions are only logged, so the slave is not closed here.
     */
    private fun dealCmd(slave:SlaveNode) {
        //接受缓冲区第一个字节为完整信息的字节数
        slave.readBuffer.get()
        try {
            val signal = SignalType.byteToSignalType(slave.readBuffer.get())
            if(signal != SignalType.REDO_ACK) {
                logger.info("RedoSender 接受到控制指令:$signal")
            }
            when (signal) {
                SignalType.CONTROL_CONNECT -> dealControlConnect(slave)
                SignalType.DATA_CONNECT -> dealDataConnect(slave)
                SignalType.START_STREAM -> dealStartStream(slave)
                SignalType.END_STREAM -> dealEndStream(slave)
                SignalType.REDO_ACK -> dealRedoAck(slave)
                SignalType.SWITCH_TO_MASTER-> dealSwitchToMaster(slave)
                SignalType.MASTER_CLOSE_ACK -> dealMasterCloseAck(slave)
                else -> {
                    throw Res.getRuntimeException(Res.RedoReceiverException_3)
                }
            }
        } catch (e: Exception) {
            logger.error("异常信息：${Arrays.toString(e.stackTrace)}")
            logger.info("buffer信息：${slave.readBuffer}")
            printBuffer(slave.readBuffer)
        }
    }
    /**
     * The payload is 1 id byte, a 16-byte md5 and a 4-byte port, so a complete frame is 23 bytes.
     * All of it is read before any check, which keeps the buffer aligned even when the request is
     * refused.
     */
    private fun dealControlConnect(slave: SlaveNode) {

        //slaveID 为单个字节
        val serverId = slave.readBuffer.get()
        val masterConfigMd5 = context.configMd5
        //16字节镜像配置的md5值。
        val slaveConfigMd5 = ByteArray(16)
        slave.readBuffer.get(slaveConfigMd5)
        //4字节的从机webport
        slave.webPort = slave.readBuffer.int
        if(!isValidServerId(serverId)){
            sendDisAgree(slave, SignalType.CONTROL_CONNECT)
            closeSlave(slave)
            return
        }
        slave.slaveId = serverId

        if(!Arrays.equals(masterConfigMd5, slaveConfigMd5)){
            logger.error(Res.RedoSenderException_4)
            sendDisAgree(slave, SignalType.CONTROL_CONNECT)
            closeSlave(slave)
            return
        }
        sendAgree(slave, SignalType.CONTROL_CONNECT)
    }
    /**
     * The second socket arrived as its own node. Its key is cancelled and the node removed so the
     * selector stops reading it, and the socket is attached to the control node that has the same
     * id. An id listed in synSlavesID makes that node synchronous. The reply goes out on the
     * control channel.
     */
    private fun dealDataConnect(slave: SlaveNode) {
        val serverId = slave.readBuffer.get()
        //移除 data channel
        slave.key?.cancel()
        slaves.remove(slave.controlChannel)
        val controlSlave = tryGetControlSlave(serverId)
            ?: throw Res.getRuntimeException(Res.RedoSenderException_3)
        if (conf._master.synSlavesID.contains(serverId)){
            controlSlave.isAsync = false
        }
        controlSlave.dataChannel = slave.controlChannel

        sendAgree(controlSlave, SignalType.DATA_CONNECT)
    }

    /**
     * Rejects this master's own id and any id already held by a connected node.
     */
    private fun isValidServerId(serverId:Byte):Boolean{
        if(serverId == conf._node.serverID.toByte()){
            logger.error(Res.format(Res.RedoSenderException_5,serverId))
            return false
        }
        val node = tryGetControlSlave(serverId)
        if(node != null){
            logger.error(Res.format(Res.RedoSenderException_6,serverId))
            return false
        }
        return true
    }

    /**
     * Opens the redo file at the node's start LSN and streams it to the data channel while the
     * node stays ready, sleeping 100 ms whenever transferTo reports nothing sent. Any failure
     * closes the node, and the file is closed in every case.
     */
    private fun startAsyncSlave(slave: SlaveNode){
        logger.info("启动异步复制结点 slave${slave.slaveId}")
        val transferFile = try {
            TransferredRedoFile(slave.startLSN,conf._node.redoPath,masterLSNContext)
        }
        catch (e:Throwable){
            logger.error("启动异步复制结点slave${slave.slaveId}失败。",e)
            closeSlave(slave)
            return
        }

        slave.asyThread = thread(name = "Async slave ${slave.slaveId}") {
            try {
                while (slave.ready) {
                    if(!transferFile.transferTo(slave.dataChannel!!)){
                        Thread.sleep(100)
                    }
                }
            }
            catch (e:Throwable){
                logger.error("异步发送出现异常。",e)
                slave.asyThread = null
                closeSlave(slave)
            }
            finally {
                transferFile.close()
            }
        }
    }
    private fun dealStartStream(slave: SlaveNode) {
        val startLSN = slave.readBuffer.getLong()
        //同步算法 要求 从机的日志开始位等于 master 日志的当前页
        val isValidSync = !slave.isAsync && (startLSN == masterLSNContext.currentPage)
        logger.info("slave.isAsync=${slave.isAsync},startLSN:$startLSN, master.currentPage:${masterLSNContext.currentPage}")
        //异步算法 要求 slave 的 开始Lsn 在master 可发送范围
        val isRedoExist = (conf._node.redoKeepSegments == 0
                ||startLSN >= masterLSNContext.currentPage - conf._node.redoKeepSegments.toLong() * RedoFile.fileSize)
        val isValidAsync = slave.isAsync && startLSN <= masterLSNContext.currentPage && isRedoExist
        if (isValidSync || isValidAsync) {
            sendAgree(slave, SignalType.START_STREAM)
            slave.startLSN = startLSN
            slave.ready = true
            // Resetting the ack time keeps keepAlive() from timing the node out on a stale value.
            slave.lastAckTime = System.nanoTime()
            if(slave.isAsync){
                startAsyncSlave(slave)
            }
        } else {
            sendDisAgree(slave, SignalType.START_STREAM)
            closeSlave(slave)
        }
    }
    /**
     * A stopLSN of 0 closes the slave at once. The same latch()/unlatch() pair wraps each page
     * write in sync().
     */
    private fun dealEndStream(slave: SlaveNode) {
        val stopLSN = slave.readBuffer.getLong()
        slave.stopLSN = stopLSN
        sendAgree(slave, SignalType.END_STREAM)
        if (stopLSN == 0L) {
            //优雅的拔掉
            slave.latch()
            closeSlave(slave)
            slave.unlatch()
        }
    }
    private fun dealRedoAck(slave: SlaveNode){
        val lastPageAck = slave.readBuffer.getLong()
        slave.lastAckTime = System.nanoTime()
        slave.lastAck = lastPageAck
        slave.timeOutCount = 0
        // The shared ack position only moves forward, and any slave that is ahead can advance it.
        if(lastPageAck > masterLSNContext.lastACKLSN){
            masterLSNContext.lastACKLSN = lastPageAck
            AckTimeStat?.end = lastPageAck
        }
    }

    /**
     * Only sets the status; checkSwitch() acts on it in the loop.
     */
    private fun dealSwitchToMaster(slave: SlaveNode) {
        slave.readBuffer.get()   //SignalSize
        sendAgree(slave, SignalType.SWITCH_TO_MASTER)
        ReplicationManager.status = ReplicationStatus.Transfering
    }
    /**
     * Each acking slave is closed, and the switch thread starts when the last one leaves the map.
     */
    private fun dealMasterCloseAck(slave:SlaveNode) {
        slave.readBuffer.getLong()
        closeSlave(slave)
        logger.info("接收到master close ack,此时 slave个数${slaves.size}")
        if(slaves.size == 0){
            createThreadSwitchToSlave()
        }
    }
    private fun createThreadSwitchToSlave(){
        ReplicationManager.switchThread = thread(name = "MaterToSlaveThread") { ReplicationManager.masterToSlave() }
    }
    private fun sendAgree(slave:SlaveNode,reqCmdType:SignalType) {
        // clear() resets the buffer for writing, and writeBuffer() flips it. The 3-byte frame is
        // [3][AGREE][requested code].
        slave.sendBuffer.clear()
        val len:Byte = 3
        slave.sendBuffer.put(len)
        val cmdType = SignalType.AGREE.code
        slave.sendBuffer.put(cmdType)
        slave.sendBuffer.put(reqCmdType.code)
        sendSignal(slave)
    }

    private fun sendDisAgree(slave:SlaveNode,reqCmdType:SignalType) {
        slave.sendBuffer.clear()
        val len:Byte = 3
        slave.sendBuffer.put(len)
        val cmdType = SignalType.DISAGREE.code
        slave.sendBuffer.put(cmdType)
        slave.sendBuffer.put(reqCmdType.code)
        sendSignal(slave)
    }
    private fun sendKeepAlive(slave:SlaveNode) {
        slave.sendBuffer.clear()
        val len:Byte = 2
        slave.sendBuffer.put(len)
        val cmdType = SignalType.KEEP_ALIVE.code
        slave.sendBuffer.put(cmdType)
        sendSignal(slave)
    }
    /**
     * The 10-byte frame is 1 length byte, 1 code byte and an 8-byte LSN of the page before the
     * current one.
     */
    private fun sendMasterClose(slave: SlaveNode) {
        slave.sendBuffer.clear()
        val len:Byte = 10
        slave.sendBuffer.put(len)
        val cmdType = SignalType.MASTER_CLOSE.code
        slave.sendBuffer.put(cmdType)
        val lastPage = LSNUtil.prePageLSN(masterLSNContext.currentPage)
        slave.sendBuffer.putLong(lastPage)
        sendSignal(slave)
    }
    /**
     * The first unread byte is the frame length. For example, with 5 bytes remaining and a first
     * byte of 10, it returns false until more data arrives.
     */
    private fun hasCompleteSignal(buffer:ByteBuffer):Boolean {
        if (buffer.remaining() == 0) {
            return false
        }
        if (buffer.remaining() < buffer.get(buffer.position())) {
            return false
        }
        return true
    }

    /**
     * Linear scan; nodes whose id is still unset are compared by their default value.
     */
    private fun tryGetControlSlave(serverId:Byte):SlaveNode? {
        for (slave in slaves) {
            if (slave.value.slaveId == serverId) {
                return slave.value
            }
        }
        return null
    }

    /**
     * 向已就绪的同步从机发送日志页。
     */
    fun sync(redo:RedoPage) {
        // Writes the page to each ready synchronous node and closes any node whose write fails.
        // When no node received it, the ack position jumps to currentPage so it does not wait on
        // any slave. Otherwise the send is timed for AckTimeStat.
        if(!isRunning)
            return
        var writeCount = 0
        for(slave in slaves){
            if(slave.value.ready && slave.value.isAsync == false) {
                try {
                    slave.value.latch()
                    slave.value.dataChannel?.writeBuffer(redo.buffer)
                }
                catch (e:Exception){
                    closeSlave(slave.value)
                    continue
                }
                finally {
                    slave.value.unlatch()
                }
                writeCount++
            }
        }
        if(writeCount == 0){
            masterLSNContext.lastACKLSN = masterLSNContext.currentPage
            return
        }
        AckTimeStat?.begin = masterLSNContext.currentPage
    }
    /**
     * Runs when more than 1 s has passed since the last round. A ready node with no ack for 5 s
     * gains one timeout per round, and it is closed once the count exceeds 5. For example, if acks
     * stop at t0, counting begins after t0+5 s and the sixth round closes the node. dealRedoAck()
     * resets the count.
     */
    private fun keepAlive() {
        val now = System.nanoTime()
        when {
            //是否到达发送心跳的间隔
            now - lastKeepAliveTime > keepAliveIntervalNs -> {
                var closeSlavesList = ArrayList<SlaveNode>()
                for (slave in slaves) {
                    if (!slave.value.ready) {
                        continue
                    }
                    if (now - slave.value.lastAckTime > keepAliveTimeoutNs) {
                        slave.value.timeOutCount++
                        logger.info("slave${slave.value.slaveId}连接超时${slave.value.timeOutCount}次")
                        if(slave.value.timeOutCount > maxTimeOutCount){
                            logger.warn("slave${slave.value.slaveId} 确定为超时")
                            closeSlavesList.add(slave.value)
                            continue
                        }
                    }
                    val interval = now - lastKeepAliveTime
                    if(interval > 2_000_000_000L){
                        logger.warn("send alive interval:$interval")
                    }
                    sendKeepAlive(slave.value)
                }
                // Closing after the walk keeps removal out of the iteration.
                for(elem in closeSlavesList){
                    elem.latch()
                    closeSlave(elem)
                    elem.unlatch()
                }
                lastKeepAliveTime = now
            }
        }
    }
    @Throws(IOException::class)
    private fun SocketChannel.writeBuffer(buffer: ByteBuffer) {
        // The caller must have filled the buffer since its last clear. The loop repeats because a
        // non-blocking write may send only part of it.
        buffer.flip()
        while (buffer.hasRemaining()) {
            this.write(buffer)
        }
    }
    /**
     * Control frames always go on the control channel; a failed write drops the slave.
     */
    private fun sendSignal(slave: SlaveNode){
        try {
            slave.controlChannel.writeBuffer(slave.sendBuffer)
        } catch (e: Exception) {
            closeSlave(slave)
        }
    }
    private fun checkSwitch(){
        if(ReplicationManager.status == ReplicationStatus.Transfering
            && !isSwitching
            && ReplicationManager.canSwitch()){
            isSwitching = true
            for(slave in slaves){
                sendMasterClose(slave.value)
            }
        }
    }
    /**
     * Each ready node is described by its toString().
     */
    fun getReadySlaves():ArrayList<String>{
        var readySlaves = ArrayList<String>()
        for(slave in slaves){
            if(slave.value.ready){
                readySlaves.add(slave.value.toString())
            }
        }
        return readySlaves
    }

    private fun closeSlave(slave:SlaveNode){
        logger.warn("关闭 slave${slave.slaveId} 连接")
        // Removal is keyed by the control channel, so calling this twice for one node leaves the
        // map unchanged.
        slaves.remove(slave.controlChannel)
        slave.close()
    }
    /**
     * Binding happens on the caller's thread, so a busy port surfaces as an exception naming it,
     * before the thread exists.
     */
    override fun start(){
        try {
            serverSocket.bind(InetSocketAddress(conf._master.bindPort))
        }
        catch (ex:Exception){
            throw Res.getRuntimeException(Res.RedoSenderException_1,conf._master.bindPort)
        }
        isRunning = true
        serverSocket.register(selector, SelectionKey.OP_ACCEPT)
        lastVipTime = System.nanoTime()
        super.start()
    }
    /**
     * The loop notices the flag within one select timeout, and join() waits for the cleanup in
     * run()'s finally block.
     */
    fun close(){
        isRunning = false
        join()
    }

    companion object {
        private const val selectTimeoutMs = 1_000L
        /**
         * Values are nanoseconds for 1 s, 5 s and 10 s, compared against System.nanoTime()
         * differences.
         */
        private const val keepAliveIntervalNs = 1_000_000_000L
        private const val keepAliveTimeoutNs = 5_000_000_000L
        private const val maxTimeOutCount = 5
        private const val maxVipWaitTime = 10_000_000_000L
    }
}
