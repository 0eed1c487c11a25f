/*
 * Lists the names of all cubes in the OLAP workspace metadata as a JSON array string under
 * "cubes". The cube workspace and parameters are ignored, so the function works without a selected
 * cube.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

class DBStructureFunctionExecutor : IFunctionExecutor {
    override val name: String get() {
        return "getDBStructure"
    }

    override val description: String get() {
        return Res.DBStructureFunctionExecutorDescription
    }

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // Only the name of each cube entry is kept, in the order the cube collection yields them.
        val cubes = olapWorkspace.metadata.cubes.map(CubeEntry::name).toMutableList()

        val resultBag = PropertyBag()
        // The name list is serialized into one string; names "A" and "B" become ["A","B"], and no
        // cubes gives [].
        resultBag["cubes"] = JsonHelper.mapper.writeValueAsString(cubes)

        return resultBag
    }

    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description, true, false).apply {
            addResult(FunctionInfo.ResultItem("cubes", null, "json"))
        }
    }
}
