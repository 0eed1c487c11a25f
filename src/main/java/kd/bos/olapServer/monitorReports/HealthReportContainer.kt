/*
 * Stores health reports by id and keeps each stored report registered in the shared
 * AccessStrategyCollection, so that the map and the collection change together. Every method is
 * synchronized on the container.
 */
package kd.bos.olapServer.monitorReports

import kd.bos.olapServer.security.AccessStrategyCollection

class HealthReportContainer(private val accessStrategy: AccessStrategyCollection)
{
    private val _reports = HashMap<String, HealthReport>()

    @Synchronized
    fun commit(report: HealthReport)
    {
        val reportKey = report.id
        // A report with the same id replaces the old one, and the old one must leave the access
        // strategy or a stale entry would remain.
        val oldReport = _reports.put(reportKey, report)
        if (oldReport != null)
            accessStrategy.remove(oldReport)
        accessStrategy.add(report)
    }

    @Synchronized
    fun solveById(reportId: String)
    {
        val oldReport = _reports.remove(reportId)
        if (oldReport != null)
            accessStrategy.remove(oldReport)
    }

    @Synchronized
    fun solveByTag(tag: String)
    {
        // Reports with null tags are never removed.
        _reports.values.removeIf { report ->
            val removeIt = report.tags?.contains(tag) ?: false
            if (removeIt) accessStrategy.remove(report)
            return@removeIf removeIt
        }
    }

    @Synchronized
    fun getReports(excludeTag: String?): Array<PlainHealthReport>
    {
        // A null or empty excludeTag returns every report unfiltered.
        if (excludeTag.isNullOrEmpty())
        {
            return _reports.values.toTypedArray()
        }
        else
        {
            // `!= true` keeps reports whose tags are null.
            return _reports.values.filter { it.tags?.contains(excludeTag) != true }.toTypedArray()
        }
    }
}
