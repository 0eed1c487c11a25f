/*
 * Lets plugin code define server functions against plugin contexts instead of workspaces. A
 * subclass supplies name, description and execute; createProxy wraps it in an IFunctionExecutor
 * that forwards each member, so the function runs through the same interface as the built-in
 * executors.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext

abstract class PluginFunctionExecutor
{
    abstract val name: String
    abstract val description: String
    abstract fun execute(olapContext: OlapWorkspacePluginContext, cubeContext: CubeWorkspacePluginContext?, parameters: ImmutablePropertyBag): ImmutablePropertyBag

    // Defaults to metadata built from name and description alone; override it to declare
    // parameters and results.
    open val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description)

    internal fun createProxy(): IFunctionExecutor {
        return PluginFunctionExecutorProxy(this)
    }

    private class PluginFunctionExecutorProxy(private val real: PluginFunctionExecutor) : IFunctionExecutor {
        override val name: String
            get() = real.name
        override val description: String
            get() = real.description

        override fun getFunctionInfo(): FunctionInfo
            = real.functionInfo

        override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
            // The cube context is null whenever no cube workspace is bound.
            return real.execute(olapWorkspace.plugins.context, cubeWorkspace?.plugins?.context, parameters)
        }
    }
}
