/*
 * Base for plugins bound to a single cube workspace context.
 */
package kd.bos.olapServer.storages.plugins

abstract class CubeWorkspacePlugin(val context: CubeWorkspacePluginContext) :Plugin()
