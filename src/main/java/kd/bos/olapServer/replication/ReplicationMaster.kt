/*
 * Runs the master side of redo replication. Construction reads the lsn.control file under the
 * workspace root, or starts at zero when it is absent, and resumes the LSN context from its
 * recovery end. It also wires the redo buffer's page callback, which sends each page to the sender
 * and, with disk writing enabled, appends it to the redo file. start must complete before any page
 * is flushed with disk writing on, because it opens the file that the callback dereferences.
 * syncSlaves blocks until the slaves acknowledge a point. close shuts down the buffer, the sender
 * and the file, then saves nextWritePage as both control LSNs.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.nio.ByteBuffer
import java.util.HashMap

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.getCurrentTime
import kd.bos.olapServer.tools.Res

class ReplicationMaster(private val conf: ReplicationConf, private val olap: OlapWorkspace, context: ReplicationContext) : IReplicationMaster{
    private val controlFileName: String
    private var controlConfig: ControlConfig
    private val masterLSNContext: MasterLSNContext
    private val ackTimeStat : TimeStatQueue?
    private val redoSender : RedoSender
    private val redoBuffer : RedoBuffer
    private var file : WritedRedoFile? = null

    init {
        controlFileName = Paths.get(olap.rootPath, "lsn.control").toString()
        // A missing control file means a fresh node, so both recovery bounds are 0.
        controlConfig = if (File(controlFileName).exists()) ControlConfig.readControlConfig(controlFileName) else ControlConfig(0,0)
        // The master resumes from recoveryEndLSN, which close stores as the last nextWritePage.
        masterLSNContext = MasterLSNContext(controlConfig.recoveryEndLSN)
        // The queue exists only when statistics are enabled; otherwise displayInfo reports a null
        // timeStat.
        ackTimeStat = if(conf._node.enableStat) TimeStatQueue(masterLSNContext.currentPage) else null
        redoSender = RedoSender(conf, masterLSNContext, context, ackTimeStat)
        // For each page the callback runs in a fixed order: first sync to the slaves, then write
        // to disk.
        redoBuffer = RedoBuffer(masterLSNContext, { page ->
            redoSender.sync(page)
            if (conf._master.enableWriteDisk) {
                file!!.writePage(page)
                // nextWritePage advances one page per page written; without disk writing it never
                // moves, so close saves the value loaded at startup.
                masterLSNContext.nextWritePage = LSNUtil.nextPageLSN(masterLSNContext.nextWritePage)
            }
        })

        olap.plugins.getOrCreate(OlapReplicationMasterPlugin.olapReplicationPluginKey) { it -> OlapReplicationMasterPlugin(it) }
    }

    override fun tryMerge(local: ByteBuffer) : Long {
        return redoBuffer.tryMerge(local)
    }

    /**
     * forceSync pushes buffered redo up to syncPoint, then the loop polls for the slave
     * acknowledgement.
     */
    override fun syncSlaves(syncPoint: Long) {
        redoBuffer.forceSync(syncPoint)
        var count = 0
        val maxCount = 1000
        // The loop polls every 10 ms, and count exceeds 1000 on the 1001st sleep, so it gives up
        // after roughly 10 s.
        while (masterLSNContext.lastACKLSN < syncPoint){
            Thread.sleep(10)
            count += 1
            if(count > maxCount) {

                // The health report and the warning log depend on warn logging, but the exception
                // below is thrown on every timeout.
                if (ReplicationManager.logger.isWarnEnabled) {
                    val msg = "slave ACK返回超时,masterLSNContext.lastACKLSN=${masterLSNContext.lastACKLSN}, syncPoint= $syncPoint"
                    val store = ReplicationManager.logger.olapWorkspace
                    if (store != null) {
                        // The report name joins the current status name with the current time.
                        val report = HealthReport("${ReplicationManager.logger.status.name}-ReplicationWarn-${getCurrentTime()}",
                            null,
                            "${ReplicationManager.logger.status.name}-ReplicationWarn: $msg",
                            HealthReportLevel.Warning,
                            PrivilegeType.None.code)
                        store.healthReports.commit(report)
                    }
                    ReplicationManager.logger.logger.warn("slave ACK返回超时,masterLSNContext.lastACKLSN=${masterLSNContext.lastACKLSN}, syncPoint= $syncPoint")
                }
                throw Res.getRuntimeException(Res.ReplicationMasterException_1)
            }
        }
    }

    override fun start() {
        try {
            // The redo file is opened and leftover redo is replayed before the node takes Master
            // status. If either step fails, close releases the buffer, the sender and any file and
            // saves the control file, and then the error is rethrown.
            file = if (conf._master.enableWriteDisk) {
                WritedRedoFile(conf._node.redoPath, masterLSNContext, conf._node.redoKeepSegments)
            } else null
            ReplicationManager.replayRedo(controlConfig, conf._node.redoPath)
        } catch (e: Exception) {
            close()
            throw e
        }
        // The status is set only after replay succeeds, and the sender starts last.
        ReplicationManager.status = ReplicationStatus.Master
        redoSender.start()
    }

    override fun checkCanTotalBackup() {
        // There are 300 checks 10 ms apart, about 3 s. The workspace must be free at every check,
        // and the first busy check throws at once.
        var tryTime = 300
        while (tryTime > 0) {
            if (!olap.isFree())
                throw Res.getRuntimeException(Res.ReplicationMasterException_2)
            tryTime--
            Thread.sleep(10)
        }
    }

    override fun totalBackup() {
        checkCanTotalBackup()
        val backuper = OlapBackupRecover(olap, conf)
        // The full backup is tagged with the current edit page LSN.
        backuper.totalBackup(masterLSNContext.currentPage)
    }

    override fun incrementBackup() {
        val backuper = OlapBackupRecover(olap, conf)
        backuper.incrementBackup(masterLSNContext.currentPage)
    }

    override fun close() {
        // Shutdown order is buffer, sender, redo file, and finally the control file save.
        redoBuffer.close()
        redoSender.close()

        if (ReplicationManager.logger.isInfoEnabled) {
            ReplicationManager.logger.logger.info("关闭${redoSender.javaClass.simpleName}成功")
        }

        if (this.file != null) {
            file!!.close()
        }
        // Start and end are both saved as nextWritePage, and the constructor resumes from the end
        // value.
        ControlConfig(masterLSNContext.nextWritePage,masterLSNContext.nextWritePage).save(controlFileName)
    }

    override val displayInfo: HashMap<String, Any> get() {
        val editPage = masterLSNContext.currentPage
        // writedLsn is the page before nextWritePage, the last page written to disk.
        val writedLsn = LSNUtil.prePageLSN(masterLSNContext.nextWritePage)
        val ackedLsn = masterLSNContext.lastACKLSN
        val stat = ackTimeStat?.timeStat
        val data = HashMap<String, Any>()
        // Each entry pairs a display label with its value.
        data["editPage"] = Pair("当前编辑页LSN", editPage)
        data["writedLsn"] = Pair("已写盘页LSN", writedLsn)
        data["ackedLsn"] = Pair("Slave已确认接收LSN", ackedLsn)
        data["slaveNum"] = Pair("已接入Slave结点", redoSender.getReadySlaves())
        data["timeStat"] = Pair("RTT传输延迟跟踪曲线", stat)
        return data
    }
}
