/*
 * Returns the selected cube's valid-data rules as a JSON string under "result". A null cube
 * workspace throws first. The rules are read from the cube builder inside a writer context that
 * use closes afterwards, and they are converted against the cube metadata before serialization.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

class DefaultValidDataRuleFunctionExecutor:IFunctionExecutor {
    override val name: String get() {
        return "getValidDataRules"
    }

    override val description: String get() {
        return Res.DefaultValidDataRuleFunctionExecutorDescription
    }

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val resultBag = PropertyBag()

        cubeWorkspace ?: throw Res.getNullPointerException(Res.CubeWorkspaceNullException)
        cubeWorkspace.metadataStorage.createWriterContext().use{
            val cubeBuilder = it.cubeBuilder
            // The rules are first turned into a JSON-ready collection with the workspace's
            // metadata, not the builder's, and only then written as a string.
            val result = JsonHelper.mapper.writeValueAsString(cubeBuilder.validDataRules.toJsonCollection(cubeWorkspace.metadata))
            resultBag["result"] = result
        }

        return resultBag
    }

    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description).apply {
            addResult(FunctionInfo.ResultItem("result", null, "json"))
        }
    }
}
