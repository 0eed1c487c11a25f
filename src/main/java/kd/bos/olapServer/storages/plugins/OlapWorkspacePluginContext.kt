/*
 * Gives a workspace plugin a narrow view of its OLAP workspace: the workspace's plugin collection,
 * its cube-loading and collecting events, and registration of function executors. Each property
 * reads through to the workspace on every access.
 */
package kd.bos.olapServer.storages.plugins

import kd.bos.olapServer.common.EventArgs
import kd.bos.olapServer.common.EventHandlerList
import kd.bos.olapServer.function.PluginFunctionExecutor
import kd.bos.olapServer.storages.OlapWorkspace

class OlapWorkspacePluginContext(internal val olapWorkspace: OlapWorkspace) {
	val plugins: PluginCollection<OlapWorkspacePlugin, OlapWorkspacePluginContext>
		get() = olapWorkspace.plugins

	fun registerFunctionExecutor(functionExecutor: PluginFunctionExecutor) {
		// The executor itself is not registered; the proxy from createProxy() is.
		olapWorkspace.functions.register(functionExecutor.createProxy())
	}

	val cubeWorkspaceLoading: EventHandlerList<OlapWorkspacePluginContext, CubeWorkspaceEventArgs>
		get() = olapWorkspace.cubeWorkspaceLoading

	val collecting: EventHandlerList<OlapWorkspacePluginContext, EventArgs>
		get() = olapWorkspace.collecting
}
