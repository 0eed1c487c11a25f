/*
 * Reports how many cubes the OLAP workspace metadata holds, as a string under "cubeCount". It
 * reads neither the cube workspace nor the parameters, so it runs even when no cube is selected.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class CubeCountFunctionExecutor : IFunctionExecutor {
    override val name: String get() {
        return "getCubeCount"
    }

    override val description: String get() {
        return Res.CubeCountFunctionExecutorDescription
    }

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val bag = PropertyBag()
        // The count is stored as text although the result item below declares it "long"; three
        // cubes give the string "3".
        bag["cubeCount"] = olapWorkspace.metadata.cubes.count.toString()
        return bag
    }

    override fun getFunctionInfo(): FunctionInfo {
        // The extra flags differ from those of the cube-scoped executors, which use the
        // two-argument constructor.
        return FunctionInfo(name, description, true, false).apply {
            addResult(FunctionInfo.ResultItem("cubeCount", null, "long"))
        }
    }
}
