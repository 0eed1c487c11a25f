/*
 * Runs the slave side of replication. The receiver stores incoming redo pages, advancing
 * nextWritePage, while a replay coordinator applies them from nextReadPage. Both positions are
 * loaded from lsn.control at construction and saved back on close. start launches the receiver and
 * starts replay only if the receiver is still alive. A full backup pauses replay and restarts it
 * afterwards.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.util.HashMap

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.storages.OlapWorkspace

class ReplicationSlave(private val conf: ReplicationConf, private val olap: OlapWorkspace, context: ReplicationContext) : IReplicationSlave {
    private val controlFileName: String
    private var controlConfig: ControlConfig
    private val slaveContext: SlaveLSNContext
    private val receiver : RedoReceiver
    private val delayTimeStat : TimeStatQueue?
    private var coordinator : ReplayCoordinator? = null

    init {
        controlFileName = Paths.get(olap.rootPath, "lsn.control").toString()
        controlConfig = if (File(controlFileName).exists()) ControlConfig.readControlConfig(controlFileName) else ControlConfig(0,0)
        // The recovery start becomes the replay read position and the recovery end becomes the
        // received write position.
        slaveContext = SlaveLSNContext(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN)
        delayTimeStat = if (conf._node.enableStat) TimeStatQueue(slaveContext.nextWritePage) else null
        receiver = RedoReceiver(conf, slaveContext, context, delayTimeStat)

        // This registers the same plugin key and class that the master uses.
        olap.plugins.getOrCreate(OlapReplicationMasterPlugin.olapReplicationPluginKey) { it -> OlapReplicationMasterPlugin(it) }
    }

    override fun totalBackup() {
        stopReplay()

        // The finally block restarts replay with a new coordinator even when the backup throws.
        try{
            var backuper = OlapBackupRecover(olap, conf)
            // A full backup is tagged with the replay position, while an incremental backup uses
            // the received position.
            backuper.totalBackup(slaveContext.nextReadPage)
        } finally {
            startReplay()
        }
    }

    override fun incrementBackup() {
        var backuper = OlapBackupRecover(olap, conf)
        backuper.incrementBackup(slaveContext.nextWritePage)
    }

    private fun startReplay() {
        // Each call builds a new coordinator and replaces the previous reference.
        coordinator = ReplayCoordinator(olap, slaveContext, conf._node.redoPath, delayTimeStat)
        coordinator?.start()
    }

    private fun stopReplay() {
        coordinator?.close()

        if (ReplicationManager.logger.isInfoEnabled) {
            ReplicationManager.logger.logger.info("关闭${coordinator?.javaClass?.simpleName}成功")
        }
    }

    override fun start() {
        try {
            receiver.start()
        } catch (e : Exception) {
            close()
            throw e
        }
        // If the receiver is not alive after starting, replay is skipped and no error is raised.
        if (!receiver.isAlive)
        return
        startReplay()
    }

    override fun close() {
        stopReplay()
        receiver.close()

        if (ReplicationManager.logger.isInfoEnabled) {
            ReplicationManager.logger.logger.info("关闭${receiver.javaClass.simpleName}成功")
        }

        // Both positions are saved so the next construction resumes receiving and replay where
        // they stopped.
        ControlConfig(slaveContext.nextReadPage,slaveContext.nextWritePage).save(controlFileName)
    }


    override val displayInfo: HashMap<String, Any> get() {
        // These values are the LSNs of the last received page and the last replayed page.
        val recvedLsn = LSNUtil.prePageLSN(slaveContext.nextWritePage)
        val replyPage = LSNUtil.prePageLSN(slaveContext.nextReadPage)
        val stat = delayTimeStat?.timeStat
        val data = HashMap<String, Any>()
        data["recvedLsn"] = Pair("已接收页LSN", recvedLsn)
        data["replyPage"] = Pair("当前重做页LSN", replyPage)
        data["timeStat"] = Pair("Redo重做延迟跟踪曲线", stat)
        return data
    }
}
