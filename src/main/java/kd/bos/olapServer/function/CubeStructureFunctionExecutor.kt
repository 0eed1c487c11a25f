/*
 * Returns the selected cube's metadata as JSON text under "cubeStructure", produced by its
 * toJsonV1 method. Unlike the other cube-scoped executors here, it does not throw when no cube
 * workspace is passed.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class CubeStructureFunctionExecutor :IFunctionExecutor {
    override val name: String get() {
        return "getCubeStructure"
    }

    override val description: String get() {
        return Res.CubeStructureFunctionExecutorDescription
    }

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val resultBag = PropertyBag()

        // A null cube workspace or null metadata produces an empty string instead of an exception,
        // so callers receive "" rather than JSON in that case.
        resultBag["cubeStructure"] = cubeWorkspace?.metadata?.toJsonV1() ?: ""

        return resultBag
    }

    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description).apply {
            addResult(FunctionInfo.ResultItem("cubeStructure", null, "json"))
        }
    }
}
