/*
 * Reports whether dynamic calculation is enabled, as the text "true" or "false" under "isEnable".
 * The value comes from the shared dynamicCalcEnabled flag in the common package, not from any
 * cube, so the workspaces and parameters are not read.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class DynamicInfoFunctionExecutor : IFunctionExecutor {
    override val name: String get() {
        return "isEnableDynamic"
    }

    override val description: String get() {
        return Res.DynamicInfoFunctionExecutorDescription
    }

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val resultBag = PropertyBag()
        // The boolean is sent as a string even though the result item declares the type "bool".
        resultBag["isEnable"] = dynamicCalcEnabled.toString()
        return resultBag
    }

    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description, true, false).apply {
            addResult(FunctionInfo.ResultItem("isEnable", null, "bool"))
        }
    }
}
