/*
 * Wraps an SLF4J logger for replication: the lambda overloads build their message only when the
 * level is enabled, and the String overloads just delegate to them. Warnings and errors are also
 * committed as health reports to olapWorkspace, or only logged when it is null. The current status
 * name prefixes each report id and text, so reassigning status relabels later reports.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.getCurrentTime
import org.slf4j.Logger

class OlapLogger(
        @PublishedApi internal val logger: Logger,
        var olapWorkspace: OlapWorkspace?,
        var status: ReplicationStatus) {
    val isInfoEnabled: Boolean
        get() = logger.isInfoEnabled

    inline fun info(infoFunc: () -> String) {
        if (isInfoEnabled) {
            logger.info(infoFunc())
        }
    }

    fun info(message: String) {
        info { message }
    }

    val isWarnEnabled: Boolean
        get() = logger.isWarnEnabled

    inline fun warn(info: () -> String) {
        if (isWarnEnabled) {
            val message = info()
            olapWorkspace?.let {
                // With a status named X, the id is "X-ReplicationWarn-" followed by the current
                // time.
                val id = "${status.name}-ReplicationWarn-${getCurrentTime()}"
                val report = HealthReport(id, null, "${status.name}-ReplicationWarn: $message", HealthReportLevel.Warning, PrivilegeType.None.code)
                it.healthReports.commit(report)
            }
            logger.warn(info())
        }
    }

    fun warn(message: String) {
        warn { message }
    }

    val isErrorEnabled: Boolean
        get() = logger.isErrorEnabled

    inline fun error(t: Throwable? = null, info: () -> String) {
        if (isErrorEnabled) {
            val message = info()
            olapWorkspace?.let {
                val id = "${status.name}-ReplicationError-${getCurrentTime()}"
                val report = HealthReport(id, null, "${status.name}-ReplicationError: $message", HealthReportLevel.Error, PrivilegeType.None.code)
                it.healthReports.commit(report)
            }
            if (t == null) {
                logger.error(message)
            } else {
                logger.error(message, t)
            }
        }
    }

    fun error(message: String, t: Throwable? = null) {
        error(t) { message }
    }
}
