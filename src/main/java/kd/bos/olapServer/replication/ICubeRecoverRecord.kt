/*
 * A redo record that replays a cube recovery against the whole OLAP workspace.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.OlapWorkspace

interface ICubeRecoverRecord : IRedoRecord {

    fun replayCubeRecover(olap: OlapWorkspace)
}
