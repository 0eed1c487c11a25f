/*
 * Base for plugins attached to a whole OLAP workspace through its context.
 */
package kd.bos.olapServer.storages.plugins

abstract class OlapWorkspacePlugin(val context: OlapWorkspacePluginContext) : Plugin() {

}
