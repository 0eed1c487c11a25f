/*
 * Rebuilds only the metadata. writeToTarget does nothing, so the swapped-in workspace carries the
 * new metadata and no rows.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * 删除全部数据的Workspace重新构建器<br></br>
 * 只重建元数据，不向目标Workspace写入任何数据
 */
class DeleteAllDataCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace, source: CubeWorkspace) : CubeWorkspaceRebuilder(olapWorkspace, source) {
  override fun writeToTarget(cube: Cube) {
    //do nothing
  }
}
