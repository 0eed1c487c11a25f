/*
 * A cube workspace for one partition that also keeps its partition item; on a metadata update the
 * item is replaced before the base class applies the new metadata.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.IPartitionItem

class PartitionCubeWorkspace(metadata: Cube, path: String, partitionItem: IPartitionItem) : AbstractCubeWorkspace(metadata, path) {
    private var _partitionItem = partitionItem
    val partitionItem: IPartitionItem
        get() = _partitionItem

    fun onMetadataUpdated(newMetadata: Cube, newPartitionItem: IPartitionItem) {
        _partitionItem = newPartitionItem
        super.onMetadataUpdated(newMetadata)
    }

}
