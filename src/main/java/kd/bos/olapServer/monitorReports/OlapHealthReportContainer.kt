/*
 * Sends each health report to the workspace-level container when it has no cube, or else to the
 * container of the named cube's workspace. Resolving by id follows the same routing. getReports
 * merges the workspace-level reports with those of every loaded cube workspace.
 */
package kd.bos.olapServer.monitorReports

import kd.bos.olapServer.storages.OlapWorkspace

class OlapHealthReportContainer(private val olapWorkspace: OlapWorkspace)
{
    fun commit(healthReport: HealthReport)
    {
        val cubeName = healthReport.cube
        if (cubeName == null)
        {
            olapWorkspace.healthReports.commit(healthReport)
        }
        else
        {
            olapWorkspace.getCubeWorkspace(cubeName).healthReports.commit(healthReport)
        }
    }

    fun solveById(id: String, cubeName: String?)
    {
        if (cubeName == null)
        {
            olapWorkspace.healthReports.solveById(id)
        }
        else
        {
            olapWorkspace.getCubeWorkspace(cubeName).healthReports.solveById(id)
        }
    }

    /**
     * Only the workspace-level container is searched, so cube-level reports with this tag remain.
     */
    fun solveByTag(tag: String)
    {
        olapWorkspace.healthReports.solveByTag(tag)
    }

    fun getReports(excludeTag: String): Array<PlainHealthReport>
    {
        val reports = ArrayList<PlainHealthReport>()
        reports.addAll(olapWorkspace.healthReports.getReports(excludeTag))
        // Cube workspaces that are not loaded add no reports.
        for (workspace in olapWorkspace.getLoadedWorkspaces())
        {
            reports.addAll(workspace.healthReports.getReports(excludeTag))
        }
        return reports.toTypedArray()
    }
}
