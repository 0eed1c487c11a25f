/*
 * Gives cube plugins a view of one CubeWorkspace. Every property is a getter that reads the
 * workspace on each access, so it reflects the workspace's current id, name, plugin collection and
 * event lists. createInputRow builds a new InputRow from the workspace metadata on every call.
 * Plugins can subscribe to the collecting and inputRowWriterCreating events.
 */
package kd.bos.olapServer.storages.plugins

import kd.bos.olapServer.common.EventArgs
import kd.bos.olapServer.common.EventHandlerList
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.storages.CubeWorkspace

class CubeWorkspacePluginContext(internal val cubeWorkspace: CubeWorkspace
                                                     )  {

    val cubeId get() = cubeWorkspace.cubeId

    val cubeName get() = cubeWorkspace.metadata.name

    fun createInputRow(): IInputRow {
        return InputRow(cubeWorkspace.metadata)
    }

    val plugins: PluginCollection<CubeWorkspacePlugin, CubeWorkspacePluginContext>
        get() {
            return cubeWorkspace.plugins
        }
    val collecting: EventHandlerList<CubeWorkspacePluginContext, EventArgs>
        get() {
            return cubeWorkspace.collecting
        }
    val inputRowWriterCreating: EventHandlerList<CubeWorkspacePluginContext, InputRowWriterCreatingEventArgs>
        get() {
            return cubeWorkspace.inputRowWriterCreating
        }
}
