/*
 * Base for workspace-level plugins that keep one companion plugin per cube workspace, stored in
 * that cube's plugin collection under getCubePluginKey(). When autoCreateCubePlugin is set, the
 * companion is created as each cube workspace loads; otherwise getOrCreateCubePlugin creates it on
 * demand. Lookups go through a one-entry cache that is dropped when its cube workspace is found
 * closed or its plugin is removed.
 */
package kd.bos.olapServer.storages.plugins

import kd.bos.olapServer.storages.CubeWorkspace

abstract class OlapWorkspaceBasicPlugin<T : CubeWorkspacePlugin>(context: OlapWorkspacePluginContext, autoCreateCubePlugin: Boolean)
	:OlapWorkspacePlugin(context) {

	// Cache of the most recently resolved cube plugin, valid while its cube workspace stays open
	private var _lastFindCubePlugin: T? = null

	init {
		if (autoCreateCubePlugin) {
			// Subscribed once at construction, so every later cube load gets its companion plugin
			// created eagerly.
			context.cubeWorkspaceLoading += ::onCubeWorkspaceLoading
		}
	}

	protected abstract fun createCubePlugin(context: CubeWorkspacePluginContext): T

	protected abstract fun getCubePluginKey(): Any

	protected fun getOrCreateCubePlugin(cubeName: String): T? {
		var lastFind = _lastFindCubePlugin
		// A cache hit needs both a matching cube name and an open cube workspace; a closed one is
		// evicted and the lookup falls through to the collection.
		if (lastFind != null && lastFind.context.cubeName == cubeName) {
			if (!lastFind.context.cubeWorkspace.isClosed) {
				return lastFind
			}
			_lastFindCubePlugin = null
		}
		// A cube name unknown to the workspace yields null rather than creating anything.
		val cubeWorkspace = this.context.olapWorkspace.tryGet(cubeName) ?: return null

		val value = cubeWorkspace.plugins.getOrCreate(getCubePluginKey()) {
			createCubePlugin(it)
		}
		_lastFindCubePlugin = value
		return value
	}

	protected fun tryGetCubePlugin(cubeName: String): T? {
		var lastFind = _lastFindCubePlugin
		if (lastFind != null && lastFind.context.cubeName == cubeName) {
			if (!lastFind.context.cubeWorkspace.isClosed) {
				return lastFind
			}
			_lastFindCubePlugin = null
		}
		val cubeWorkspace = this.context.olapWorkspace.tryGet(cubeName) ?: return null

		val value = cubeWorkspace.plugins.tryGet(getCubePluginKey())
		if (value != null) {
			// Only a found plugin is cached, so a miss leaves the cache as it was.
			_lastFindCubePlugin = value as T
		}
		return value as T?
	}

	fun isEnabled(cubeName: String): Boolean {
		// A cube with no companion plugin counts as disabled.
		return tryGetCubePlugin(cubeName)?.enabled ?: false
	}

	protected fun removeCubePlugin(cubeName: String): T? {
		val cubeWorkspace = this.context.olapWorkspace.tryGet(cubeName) ?: return null

		var lastFind = _lastFindCubePlugin
		if (lastFind != null && lastFind.context.cubeName == cubeName) {
			// The cache is cleared even if the collection holds nothing under the key.
			_lastFindCubePlugin = null
		}
		return cubeWorkspace.plugins.remove<T>(getCubePluginKey())
	}

	private fun onCubeWorkspaceLoading(sender: OlapWorkspacePluginContext, e: CubeWorkspaceEventArgs) {
		e.cubeContext.plugins.getOrCreate(getCubePluginKey()) {
			createCubePlugin(it)
		}
	}

}
