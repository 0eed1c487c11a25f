/*
 * Rebuilds a cube that is not loaded yet by optionally restoring a backup stream and then
 * replaying logged transactions from the version after the last committed one. CommandIterator
 * turns log lines into CommandElem values: each non-blank line parses into an id and a JSON
 * command, and a save command also takes the following lines, up to a blank line, as its data.
 * Elements are fed in log order to a FaultToleranceCustomer keyed by id from startVersion. Its
 * callback runs each element through executeCmd, which picks the metadata, computing or save
 * executor by command type.
 */
package kd.bos.olapServer.backup

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.InputStream
import java.io.StringReader

import kd.bos.olapServer.backup.sequenceLog.FaultToleranceCustomer
import kd.bos.olapServer.backup.sequenceLog.SeqLogDirectoryEntry
import kd.bos.olapServer.backup.sequenceLog.SeqLogSetting
import kd.bos.olapServer.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.storages.SaveCommandExecutor
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

/**
 * 通过备份卷和事务日志恢复到某个版本
 *
 * @param olapWorkspace Olap工作空间，用于恢复Cube
 * @param cubeName Cube名称，不能与已加载的Cube重复，否则会报错
 * @param rootPath 备份卷文件夹，用于恢复备份卷中的某个版本
 * @param inputStream 备份卷数据流，用于恢复备份卷中的某个版本。可以不传，此时从日志的第1个版本开始恢复
 * @param logRootPath 日志文件夹
 * @param logPrefix 日志文件前缀
 * @param logSuffix 日志文件后缀
 * @param logZSuffix 日志文件压缩后的文件后缀
 */
class RecoveryMixTransactionLog(
    private val olapWorkspace: OlapWorkspace,
    private val cubeName: String,
    private val rootPath: String,
    private val inputStream: InputStream?,
    private val logRootPath: String,
    private val logPrefix: String = "commands",
    private val logSuffix: String = ".log",
    private val logZSuffix: String = ".logz"
) {

    /**
     * 从InputStream和日志数据还原Cube的某事务版本
     */
    fun rebuildCube() {
        //校验是否已加载，已加载将无法恢复
        if (olapWorkspace.tryGet(cubeName) != null)
            // Replay creates the cube itself, so a name that is already loaded is refused before
            // any restore work starts.
            throw RuntimeException("已存在数据库" + cubeName)

        //确保有"文件的备份"做还原基础
        val startVersion: Long
        // If the restored backup's last committed id is 41, replay starts at 42; with no stream it
        // starts at 1.
        when {
            inputStream != null -> {
                //方法一，通过流还原，确保一定存在基础数据
                val cubeRecovery = CubeRecovery(olapWorkspace, cubeName, rootPath, DataInputStream(inputStream))
                cubeRecovery.recovery()
                //最后提交的事务版本号，下一个事务从这个号+1开始
                val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
                startVersion = cubeWorkspace.transactionManager.lastCommittedTransactionId + 1
                // This catches a restored id below 0; for example, -3 gives a start of -2.
                if (startVersion < 1)
                    throw Res.getRuntimeException(Res.RecoveryMixTransactionLogException_4, startVersion)
            }
            else -> {
                //方法二，直接通过日志的第一条还原，不确保存在基础数据
                startVersion = 1
            }
        }

        //读取指定版本开始的日志
        val version = startVersion
        val dataSourceTransactionLogSetting = SeqLogSetting(logRootPath, logPrefix)
        val logDirectory = SeqLogDirectoryEntry(dataSourceTransactionLogSetting, logSuffix, logZSuffix)
        // The log source is closed by use whether replay finishes or throws.
        logDirectory.read(version).use {
            rebuildCubeByLog(cubeName, CommandIterator(it), version)
        }
    }

    private fun rebuildCubeByLog(cubeName: String, transactionItr: CommandIterator, startVersion: Long) {

        //容错组件
        val timingPredictionPipeline = FaultToleranceCustomer<CommandElem>(10, startVersion) { _: Long, ele: CommandElem ->
            val cubeWorkspace = olapWorkspace.tryGet(cubeName)
            executeCmd(olapWorkspace, cubeWorkspace, ele.command, ele.saveData)
        }

        // hasNext does the parsing and next only returns its result, so they must alternate in
        // this order.
        while (transactionItr.hasNext()) {
            val elem = transactionItr.next()
            timingPredictionPipeline.deal(elem.id, elem)
        }
        // ids of rolled-back transactions never reach the log; commands held back behind such a
        // gap run now
        timingPredictionPipeline.flush()
    }

    /**
     * Only the metadata executor accepts a missing cube; computing and save commands need one, and
     * the !! throws if the backup or an earlier command has not provided it.
     */
    private fun executeCmd(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, command: CommandInfo, value: String?) {
        when (command) {
            is MetadataCommandInfo -> {
                val executor = MetadataCommandExecutor(command, olapWorkspace, cubeWorkspace)
                executor.run()
            }
            is ComputingCommandInfo -> {
                val executor = ComputingCommandExecutor(command, olapWorkspace, cubeWorkspace!!)
                executor.run()
            }
            is SaveCommandInfo -> {
                // A save command must carry the data block that was read after its log line.
                if (value == null) throw  Res.getRuntimeException(Res.RecoveryMixTransactionLogException_1)
                BufferedReader(StringReader(value)).use {
                    val executor = SaveCommandExecutor(cubeWorkspace!!, command, it)
                    executor.write()
                }
            }
            else -> throw Res.getRuntimeException(Res.RecoveryMixTransactionLogException_2, command)
        }
    }

    /**
     * 包含事务版本号、命令，对于保存数据，还包含文本数据。
     */
    private data class CommandElem(val id: Long, val command: CommandInfo, val saveData: String?)

    /**
     * Yields one CommandElem per logged command, consuming the shared line iterator; a save
     * command's data lines are consumed here too, so they are never parsed as commands.
     */
    private class CommandIterator(val inputStream: Iterator<String>) : Iterator<CommandElem> {
        private var elem: CommandElem? = null
        override fun hasNext(): Boolean {
            while (inputStream.hasNext()) {
                val line = inputStream.next()
                if (line.isNotBlank()) {
                    try {
                        val temp = SeqLogSetting.parseLogLine(line)
                        // The first part of the parsed line is the transaction id, widened to Long
                        // from any numeric type.
                        val commandId = (temp.first as Number).toLong()
                        val command = JsonHelper.mapper.readValue(temp.second, CommandInfo::class.java)
                        elem = CommandElem(commandId, command, if (command is SaveCommandInfo) readSaveValue() else null)
                        return true
                    } catch (e: RuntimeException) {
                        // The failing raw line is appended to the message so the bad log entry can
                        // be found.
                        throw Res.getRuntimeException(Res.RecoveryMixTransactionLogException_3, e, e.message + ':' + line)
                    }
                }
            }
            return false
        }

        override fun next(): CommandElem {
            // elem is never cleared, so calling next twice returns the same element; it throws
            // only when no element was parsed yet.
            return elem ?: throw Res.getRuntimeException(Res.CommonException_9)
        }

        /**
         * Collects lines up to and including the first blank one, which is dropped, and ends each
         * line with a separator; for example, "a", "b", "" gives "a\nb\n". End of input also ends
         * the block.
         */
        private fun readSaveValue(): String {
            val dataValues = StringBuilder()
            while (inputStream.hasNext()) {
                val line = inputStream.next()
                if (line.isBlank())
                    break
                dataValues.append(line).appendln()
            }
            return dataValues.toString()
        }
    }
}
