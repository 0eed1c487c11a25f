/*
 * Serializes the selected cube builder's aggregation shield rules to JSON and returns them under
 * the key "result". A cube workspace is required, and a null one throws before any metadata is
 * opened. The builder is reached through a writer context opened with use, so the context is
 * closed when the block ends, even if serialization throws.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

class AggShieldRuleFunctionExecutor:IFunctionExecutor {
    override val name: String get() {
        return "getAggShieldRules"
    }

    override val description: String get() {
        return Res.AggShieldRuleFunctionExecutorDescription
    }

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val resultBag = PropertyBag()

        // Fails fast when no cube is selected, so the writer context below is never created for a
        // missing cube.
        cubeWorkspace ?: throw Res.getNullPointerException(Res.CubeWorkspaceNullException)
        cubeWorkspace.metadataStorage.createWriterContext().use{
            val cubeBuilder = it.cubeBuilder
            // The rule collection is serialized as it stands, with no conversion against the cube
            // metadata.
            val result = JsonHelper.mapper.writeValueAsString(cubeBuilder.aggShieldRules)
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
