/*
 * Gathers health reports from the OLAP workspace and then from each loaded workspace, in
 * getLoadedWorkspaces order. The reports pass through an optional excludeTag filter and come back
 * as one JSON array string. Its function info declares it for the OLAP level only, with a single
 * "reports" result of type json.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.monitorReports.PlainHealthReport
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

class HealthReportFunctionExecutor: IFunctionExecutor {
    override val name: String
        get() = "getHealthReport"
    override val description: String
        get() = Res.HealthReportFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // A missing or null excludeTag gives null, which is handed on as is to getReports, and a
        // non-string value fails the cast.
        val excludeTag = parameters["excludeTag"] as String?
        val reports = ArrayList<PlainHealthReport>()

        reports.addAll(olapWorkspace.healthReports.getReports(excludeTag))
        for (workspace in olapWorkspace.getLoadedWorkspaces()) {
            reports.addAll(workspace.healthReports.getReports(excludeTag))
        }

        val propertyBag = PropertyBag()
        // Writing with the array type serializes every element as a PlainHealthReport, even when
        // no reports were gathered, which gives an empty JSON array.
        val reportsStr = JsonHelper.mapper.writerWithType(Array<PlainHealthReport>::class.java).writeValueAsString(reports.toTypedArray())
        propertyBag["reports"] = reportsStr

        return propertyBag
    }

    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description, supportOlapLevel = true, supportCubeLevel = false).apply {
            addResult(FunctionInfo.ResultItem("reports", null, FunctionInfo.TypeJson))
        }
    }

}
