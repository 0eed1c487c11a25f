/*
 * Defines the contract that each executor in FunctionManager fulfils, with name serving as its
 * unique registry key.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * 函数执行接口
 */
interface IFunctionExecutor {
    val name: String
    val description: String
    /**
     * cubeWorkspace is null when no cube is involved.
     */
    fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag
    fun getFunctionInfo(): FunctionInfo
}
