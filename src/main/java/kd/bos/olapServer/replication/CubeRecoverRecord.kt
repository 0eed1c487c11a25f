/*
 * Wraps a cube-recover redo record whose body holds a digest. Replaying it changes no data: it
 * only checks that the workspace still has the cube and that the cube's md5 matches the recorded
 * bytes. A missing cube or a mismatch is logged, and reported to the logger's workspace when one
 * is set. Either case then throws.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer
import java.util.Arrays

import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.getCurrentTime

class CubeRecoverRecord(val head: RedoRecordHead, val body: ByteBuffer) : ICubeRecoverRecord {

    override val redoType: RedoType
        get() = head.type

    override val cubeId: Int
        get() = head.cubeId

    override val tid: Long
        get() = head.tid

    /**
     * Returns the body's whole backing array, ignoring position and limit. It is only valid for
     * CubeRecover records.
     */
    private val md5: ByteArray
        get() {
            require(head.type == RedoType.CubeRecover)
            return body.array()
        }

    override fun replayCubeRecover(olap: OlapWorkspace) {
        val cube = olap.tryGetByCubeId(cubeId)
        if (cube == null) {
            with(ReplicationManager.logger) {
                // The health report and the log line depend on error logging being enabled, but
                // the exception below is thrown either way.
                if (isErrorEnabled) {
                    val message = Res.format(Res.replayCoordinatorException_2, cubeId)
                    this.olapWorkspace?.apply {
                        val reportId = "${status.name}-ReplicationError-${getCurrentTime()}"
                        val report = HealthReport(reportId, null, "${status.name}-ReplicationError: $message",
                                HealthReportLevel.Error, PrivilegeType.None.code);
                        this.healthReports.commit(report);
                    }
                    this.logger.error(message)
                }
            }
            throw Res.getRuntimeException(Res.format(Res.replayCoordinatorException_2, cubeId))
        }
        val expectmMd5 = cube.md5
        val actualMd5 = md5
        // Compares content byte by byte, so two distinct arrays holding the same bytes pass, and
        // arrays of different lengths fail.
        if (!Arrays.equals(expectmMd5, actualMd5)) {
            with(ReplicationManager.logger) {
                if (isErrorEnabled) {
                    val message = Res.format(Res.replayCoordinatorException_3, cubeId, cube.metadata.name)
                    this.olapWorkspace?.apply {
                        val reportId = "${status.name}-ReplicationError-${getCurrentTime()}"
                        val report = HealthReport(reportId, null, "${status.name}-ReplicationError: $message",
                                HealthReportLevel.Error, PrivilegeType.None.code);
                        this.healthReports.commit(report);
                    }
                    this.logger.error(message)
                }
            }
            throw Res.getRuntimeException(Res.format(Res.replayCoordinatorException_3, cubeId, cube.metadata.name))
        }
    }

    /**
     * Leaves out the digest and shows only the cube id, transaction id and record kind.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("cubeID: ")
        sb.append(head.cubeId)
        sb.append(", tid: ")
        sb.append(head.tid)
        sb.append(", cubeRecover")
        sb.append('\n')
        return sb.toString()
    }
}
