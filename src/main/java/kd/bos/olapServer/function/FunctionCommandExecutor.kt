/*
 * Runs one function command by looking up the function model under the command's name in the OLAP
 * workspace's functions. It passes the workspace pair and the command's parameters straight
 * through, and cubeWorkspace may be null.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.dataSources.FunctionCommandInfo
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

class FunctionCommandExecutor(private val command: FunctionCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeWorkspace: CubeWorkspace?) {
    fun execute(): ImmutablePropertyBag {
        val functionModel = olapWorkspace.functions[command.name]
        val parameters = command.parameters

        return functionModel.execute(olapWorkspace, cubeWorkspace, parameters)
    }
}
