/*
 * Exposes a cube directory for reading: the workspace opened at construction supplies the
 * partitions, metadata is read separately from the same path, and close releases the workspace.
 */
package kd.bos.olapServer.tools

import kd.bos.olapServer.backup.BackupConstant
import kd.bos.olapServer.dataAdapter.ICubeReadAdapter
import kd.bos.olapServer.dataAdapter.IMetadataReader
import kd.bos.olapServer.dataAdapter.IPartitionReadAdapter
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace

internal class CubeReadAdapter(private val cubePath: String) : ICubeReadAdapter {

    private var _cubeWorkspace: CubeWorkspace = CubeWorkspace(this.cubePath)

    override val metadataReader: IMetadataReader
        get() = MetadataReader(cubePath)

    override val partitionReadAdapters: Iterator<IPartitionReadAdapter>
        get() = iterator<IPartitionReadAdapter> {
            _cubeWorkspace.subWorkspaces.forEach {
                if (it.rowCount > 0) {
                    yield(PartitionReadAdapter(it, BackupConstant.getPartitionKey(it)))
                }
            }
        }

    override fun close() {
        _cubeWorkspace.close()
    }
}
