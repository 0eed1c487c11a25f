/*
 * Event data that carries the context of the cube workspace raising it.
 */
package kd.bos.olapServer.storages.plugins

class CubeWorkspaceEventArgs(val cubeContext: CubeWorkspacePluginContext) {
}
