/*
 * Wraps a metadata redo record whose body is a UTF-8 JSON command that may be split across several
 * records. A zero byte at index head.length-1 marks the final fragment, and consolidate joins
 * fragments into one record. replayDDL parses the joined text into a MetadataCommandInfo and runs
 * it with no cube when cubeId is 0, or against that cube otherwise. Parse or execution failures
 * are logged, reported and rethrown.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer

import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.getCurrentTime

class DDLRecord(val head: RedoRecordHead, val body: ByteBuffer) : IDDLRecord {

    override val redoType: RedoType
        get() = head.type

    override val cubeId: Int
        get() = head.cubeId

    override val tid: Long
        get() = head.tid


    private val isEofCommand: Boolean
        get() {
            require(head.type == RedoType.METADATA)
            // Checks limit before reading the marker; for example, a length of 10 needs a limit of
            // at least 10 and a zero at body[9].
            return body.limit() >= head.length && body.get(head.length - 1) == 0.toByte()
        }


    override val ddlCommand: String
        get() {
            // A buffer shorter than the declared length fails with an IllegalArgumentException.
            require(head.type == RedoType.METADATA && body.capacity() >= head.length) {
                "解析DDL命令失败," + head.type + ':' + head.length + ',' + body.capacity()
            }

            // A final fragment drops its zero marker, so a length of 10 yields 9 bytes of text. A
            // body exactly length bytes long is decoded whole, and a larger body is cut to length
            // bytes.
            return if (isEofCommand) {
                String(body.array().copyOf(head.length - 1), Charsets.UTF_8)
            } else if (body.capacity() == head.length) {
                String(body.array(), Charsets.UTF_8)
            } else {
                String(body.array().copyOf(head.length), Charsets.UTF_8)
            }
        }

    private fun replayOlapDDL(olap: OlapWorkspace) {
        val cmd = ddlCommand

        try {
            val command = JsonHelper.mapper.readValue(cmd, MetadataCommandInfo::class.java)
            MetadataCommandExecutor(command, olap, null).run()
        } catch (e: Exception) {
            with(ReplicationManager.logger) {
                if (isErrorEnabled) {
                    val message = "olap 重做DDL redo日志出错, 命令为: $cmd"
                    this.olapWorkspace?.apply {
                        val reportId = "${status.name}-ReplicationError-${getCurrentTime()}"
                        val report = HealthReport(reportId, null, "${status.name}-ReplicationError: $message",
                                HealthReportLevel.Error, PrivilegeType.None.code);
                        this.healthReports.commit(report);
                    }
                    this.logger.error(message, e)
                }
            }
            // The original exception is rethrown unchanged after the optional log and report.
            throw e
        }

    }

    private fun replayCubeDDL(olap: OlapWorkspace, cube: CubeWorkspace) {
        val cmd = ddlCommand

        try {

            val command = JsonHelper.mapper.readValue(cmd, MetadataCommandInfo::class.java)
            MetadataCommandExecutor(command!!, olap, cube).run()
        } catch (e: Exception) {
            // This prints to standard error even when error logging is disabled.
            e.printStackTrace()
            with(ReplicationManager.logger) {
                if (isErrorEnabled) {
                    val message = "cube: ${cube.metadata.name}(${cube.cubeId}): 重做DDL redo日志出错, 命令为: $cmd"
                    this.olapWorkspace?.apply {
                        val reportId = "${status.name}-ReplicationError-${getCurrentTime()}"
                        val report = HealthReport(reportId, null, "${status.name}-ReplicationError: $message",
                                HealthReportLevel.Error, PrivilegeType.None.code);
                        this.healthReports.commit(report);

                    }

                    this.logger.error(message, e)
                }
            }
            throw e
        }

    }


    override fun replayDDL(olap: OlapWorkspace) {
        // Zero selects a workspace-level command, and any other id is resolved to its cube
        // workspace before replay.
        if (cubeId == 0) {
            replayOlapDDL(olap)
        } else {
            val cube = olap.getCubeWorkspaceByCubeId(cubeId)
            replayCubeDDL(olap, cube)
        }
    }

    override val isEofDDL: Boolean
        get() = isEofCommand


    /**
     * The argument's body goes first and this record's body second, so call this on the later
     * fragment and pass the earlier one.
     */
    override fun consolidate(record: IRedoRecord): IDDLRecord {

        assert(record is DDLRecord)
        record as DDLRecord

        val conBody = ByteBuffer.allocate(record.body.capacity() + body.capacity())
        // Resets the earlier body's position to 0 and its limit to capacity, so its full capacity
        // is copied whatever was read before; this record's body is copied from its current
        // position.
        record.body.clear()
        conBody.put(record.body)
        conBody.put(body)
        // Length is the combined capacity, e.g. 6 + 4 = 10, and the cube id and tid come from the
        // earlier fragment.
        val ddlRecordHead = RedoRecordHead(RedoType.METADATA, conBody.capacity(), record.head.cubeId, record.head.tid)
        return DDLRecord(ddlRecordHead, conBody)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("cubeID: ")
        sb.append(head.cubeId)
        sb.append(", tid: ")
        sb.append(head.tid)
        sb.append(", ")
        // Decodes the command text, so a non-final fragment prints only its partial JSON.
        sb.append(ddlCommand)
        sb.append('\n')
        return sb.toString()
    }

}
