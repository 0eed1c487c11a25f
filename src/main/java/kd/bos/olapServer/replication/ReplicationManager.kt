/*
 * Runs replication for one OLAP workspace as a singleton: init reads replication.xml and starts
 * either a master or a slave role, or neither when the file is missing. A replication status is
 * held in an AtomicReference, and every change made through the setter or compareAndSetStatus
 * swaps the workspace's StatusAccessStrategy to match. Role switching, backup, redo replay and
 * recovery move between states with compare-and-set, so each acts only from its expected state.
 * init must run first, because most methods dereference _olap and _conf with !!.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.common.INVALID_CUBE_ID
import java.net.NetworkInterface
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicReference
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.replication.ReplicationStatus.*
import kd.bos.olapServer.security.IAccessStrategy
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.security.StatusAccessStrategy
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.getCurrentTime
import kd.bos.olapServer.tools.Res
import org.slf4j.LoggerFactory

object ReplicationManager {
    /**
     * Throws a NullPointerException when no master role is active, so check enableMaster first.
     */
    val master : IReplicationMaster
        get() = _master!!

    val enableMaster : Boolean
        get() = _master != null

    val slave : IReplicationSlave
        get() = _slave!!

    val enableSlave : Boolean
        get() = _slave != null

    private var _master : IReplicationMaster?= null
    private var _slave : IReplicationSlave?= null
    /**
     * Cube ids excluded from replication; an entry of 0 makes isDisable true for every cube.
     */
    private val disableCubes = CopyOnWriteArraySet<Int>()
    private var _conf : ReplicationConf ?= null
    private var _olap : OlapWorkspace ?= null
    private val _status = AtomicReference<ReplicationStatus>(None)
    private var _statusStrategy : IAccessStrategy ?= null

    /**
     * Built while _olap is still null and status reads None; init later fills in
     * logger.olapWorkspace.
     */
    val logger = OlapLogger(LoggerFactory.getLogger("ReplicationLog"),_olap,status)

    var switchThread: Thread? = null
    /**
     * Sets the value unconditionally, unlike compareAndSetStatus, and then re-registers the access
     * strategy.
     */
    var status : ReplicationStatus
        get() = _status.get()
        set(value) {
            _status.set(value)
            updateAccessStrategies(value)
        }

    /**
     * Synchronized so that concurrent status changes cannot interleave their remove/add pairs,
     * leaving exactly one strategy from this manager registered; it needs _olap to be set by init.
     */
    @Synchronized
    private fun updateAccessStrategies(value: ReplicationStatus){
        logger.status = value
        val currentStatusStrategy = _statusStrategy
        if (currentStatusStrategy != null) {
            _olap!!.accessStrategies.remove(currentStatusStrategy)
        }
        val newStatusStrategy = StatusAccessStrategy(value)
        _statusStrategy = newStatusStrategy
        _olap!!.accessStrategies.add(newStatusStrategy)
        if(logger.isInfoEnabled){
            logger.logger.info("set new status:$value")
        }
    }

    /**
     * Access strategies are touched only on success; for example, expecting Slave while the status
     * is Master returns false and changes nothing.
     */
    fun compareAndSetStatus(expect : ReplicationStatus, update : ReplicationStatus) : Boolean {
        val ret = _status.compareAndSet(expect, update)
        if(ret)
            updateAccessStrategies(update)
        return ret
    }

    private var _context : ReplicationContext ?= null

    fun init(olap: OlapWorkspace, confPath : String, context : ReplicationContext) {
        _olap = olap
        logger.olapWorkspace = _olap
        _context = context
        val configFile = Paths.get(confPath, "replication.xml").toFile()
        // Without the file both roles stay null and getBackupPath returns an empty string.
        if(!configFile.exists())
            return
        _conf = ReplicationConf.read(configFile)

        // Enabling both roles is rejected after validation; the slave-only branch skips
        // checkValid.
        if(_conf!!._master.masterReplication && _conf!!._slave.slaveReplication){
            _conf!!.checkValid()
            throw Res.getRuntimeException(Res.replicationManagerException_2)
        }else if(_conf!!._master.masterReplication){
            _conf!!.checkValid()
            _master = ReplicationMaster(_conf!!, olap, context).also { it.start() }
        }else if(_conf!!._slave.slaveReplication){
            _slave = ReplicationSlave(_conf!!, olap, context).also { it.start() }
        }
    }

    fun getBackupPath(): String {
        return if(_conf == null) "" else _conf!!._node.backupPath
    }

    fun disableCube(cubeId: Int) {
        disableCubes.add(cubeId)
    }

    fun enableCube(cubeId: Int) {
        disableCubes.remove(cubeId)
    }

    fun isDisable(cubeId: Int): Boolean {
        // For example, cube 5 counts as disabled if the set holds 5 or 0, or if 5 equals
        // INVALID_CUBE_ID; the non-short-circuit or evaluates all three checks.
        return disableCubes.contains(cubeId) or disableCubes.contains(0) or (cubeId==INVALID_CUBE_ID)
    }

    fun slaveToMaster() {
        if(enableSlave)
            slave.close()
        _slave = null
        // Needs a prior init with a configuration file present, since _conf and _context are
        // dereferenced with !!.
        _master = ReplicationMaster(_conf!!, _olap!!, _context!!).also { it.start() }
    }

    fun masterToSlave() {
        if(enableMaster)
            master.close()
        _master = null
        // _slave is assigned only after start succeeds, so callers never see a half-started slave.
        val tempSalve = ReplicationSlave(_conf!!, _olap!!, _context!!)
        // Up to 10 attempts, each failure followed by a 1-second sleep, so roughly 10 seconds pass
        // before the final failure is reported.
        for(i in 1.. 10) {
            try {
                tempSalve.start()
                if(logger.isInfoEnabled)
                    logger.logger.info("start成功")
                _slave = tempSalve
                break
            }catch (ex : Exception){
                Thread.sleep(1000)
                if(logger.isWarnEnabled) {
                    val message = "第${i}次尝试连接新MASTER，失败"
                    val olap = logger.olapWorkspace
                    if (olap != null) {
                        // The report id combines the status name with the current time, so
                        // repeated warnings get separate entries.
                        val reportId = logger.status.name + "-ReplicationWarn-" + getCurrentTime()
                        val msg =  logger.status.name + "-ReplicationWarn: " + message
                        olap.healthReports.commit(
                            HealthReport(reportId, null, msg, HealthReportLevel.Warning, PrivilegeType.None.code)
                        )
                    }
                    logger.logger.warn("第${i}次尝试连接新MASTER，失败")
                }
                // After the last failure the temporary slave is closed and both roles remain null.
                if(i == 10){
                    if(logger.isErrorEnabled) {
                        val message = "主自动切换为从，失败"
                        val olap = logger.olapWorkspace
                        if (olap != null) {
                            val reportId = logger.status.name + "-ReplicationError-" + getCurrentTime()
                            val msg =  logger.status.name + "-ReplicationError: " + message
                            olap.healthReports.commit(
                                HealthReport(reportId, null, msg, HealthReportLevel.Error, PrivilegeType.None.code)
                            )
                        }
                        logger.logger.error(message, ex)
                    }
                    tempSalve.close()
                }
            }
        }
    }

    /**
     * 本机网卡是否绑定了配置的VIP
     */
    val isVipHost: Boolean get() {
        // Compares the textual address of every address on every interface with the configured VIP
        // and returns on the first match; _conf must be loaded.
        val e = NetworkInterface.getNetworkInterfaces()
        while (e.hasMoreElements()) {
            val item = e.nextElement()
            for (address in item.interfaceAddresses) {
                if(address.address.hostAddress == _conf!!._node.vip){
                    // The match is logged only when the status is Slave.
                    if(_status.get() == Slave) {
                        if(logger.isInfoEnabled)
                            logger.logger.info("VIP: " + address.address.hostAddress + ", 状态：$status")
                    }
                    return true
                }
            }
        }
        return false
    }

    /**
     * 主节点仅在工作区空闲时可切换
     */
    fun canSwitch(): Boolean {
        return if(enableMaster) _olap!!.isFree() else true
    }

    fun backupOlap(type: BackupType) {
        // The slave path is tried first; the finally block restores Slave even when the backup
        // throws.
        if(compareAndSetStatus(Slave, Backup)) {
            try {
                when(type){
                    BackupType.Total -> _slave?.totalBackup()
                    BackupType.Increment -> _slave?.incrementBackup()
                }
            }finally {
                compareAndSetStatus(Backup, Slave)
            }
            return
        }
        // The master check runs before the status changes, so a check that throws leaves the
        // status at Master.
        if(status == Master)
            _master?.checkCanTotalBackup()
        if(compareAndSetStatus(Master, Backup)) {
            try {
                when(type){
                    BackupType.Total -> _master?.totalBackup()
                    BackupType.Increment -> _master?.incrementBackup()
                }
            }finally {
                compareAndSetStatus(Backup, Master)
            }
            return
        }
        // Reached when the status is neither Slave nor Master, for example during Recover or an
        // ongoing Backup.
        throw Res.getRuntimeException(Res.replicationManagerException_3, status)
    }

    fun replayRedo(controlConfig: ControlConfig, redoPath: String) {
        val slaveContext = SlaveLSNContext(controlConfig.recoveryStartLSN, controlConfig.recoveryEndLSN)
        // Equal start and end LSNs mean there is nothing to replay.
        if(controlConfig.recoveryStartLSN == controlConfig.recoveryEndLSN)
            return
        val coordinator = ReplayCoordinator(_olap!!, slaveContext,redoPath, null)
        coordinator.start()
        // Polls every 10 ms until the read position reaches the end LSN, or throws if the
        // coordinator reports an error.
        while (true){
            if(coordinator.isError)
                throw Res.getRuntimeException(Res.replicationManagerException_1)
            if(slaveContext.nextReadPage == controlConfig.recoveryEndLSN)
                break
            Thread.sleep(10)
        }
        coordinator.close()
    }

    fun recoveryOlap(backupPath: String) {
        // Recovery is allowed only from None and holds Recover for its duration, so it cannot
        // overlap a backup.
        if(compareAndSetStatus(None, Recover)) {
            try {
                val OlapBackupRecover = OlapBackupRecover(_olap!!, _conf!!)
                OlapBackupRecover.recovery(backupPath)
            } catch (e : Exception){
                if(logger.isErrorEnabled) {
                    val message = "数据恢复失败。异常信息 $e：${e.stackTrace.joinToString("\n\t")}"
                    val olap = logger.olapWorkspace
                    if (olap != null) {
                        val reportId = logger.status.name + "-ReplicationError-" + getCurrentTime()
                        val msg =  logger.status.name + "-ReplicationError: " + message
                        olap.healthReports.commit(
                            HealthReport(reportId, null, msg, HealthReportLevel.Error, PrivilegeType.None.code)
                        )
                    }
                    logger.logger.error(message)
                }
                // The exception is rethrown after reporting, and the finally block still returns
                // the status to None.
                throw e
            } finally {
                compareAndSetStatus(Recover, None)
            }
            return
        }
        throw Res.getRuntimeException(Res.replicationManagerException_4, status)
    }

    fun close() {
        // Waits for the switch thread first, so a switch still running finishes before the roles
        // are closed.
        if(switchThread!=null) switchThread!!.join()

        if(logger.isInfoEnabled)
            logger.logger.info(this::class.java.simpleName +" close()")

        if(enableMaster) {
            _master?.close()
            _master = null
        }
        if(enableSlave) {
            _slave?.close()
            _slave = null
        }
        disableCubes.clear()
        // Uses _status directly instead of the setter, so the registered access strategy is left
        // unchanged.
        _status.set(None)
    }
}
