/*
 * Fans each metadata event out: it binds the event to the common storage, then to the partition
 * workspaces it concerns, and only after that runs the event.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent

class PartitionCubeMetadataStorage(val metadataBase: IMetadataDatabase, private val subCubeWorkspaces: Array<PartitionCubeWorkspace>) : ICubeMetadataStorage, IMetadataDatabase by metadataBase {

    override fun invokeEvent(event: MetadataEvent) {
        CommonCubeMetadataStorage.bind(event)
        invokeAll(event)
    }

    private fun invokeAll(event: MetadataEvent) {
        if (event is CreateMemberEvent) {
            for (subWorkspace in subCubeWorkspaces) {
                // A new member is bound only to partitions whose metadata includes that dimension.
                if (subWorkspace.metadata.dimensions.contains(event.dimBuilder.name)) {
                    subWorkspace.metadataStorage.bind(event)
                }
            }
        }
        else if (event is CreateDimensionEvent) {
            for (subWorkspace in subCubeWorkspaces) {
                val rowCount =  subWorkspace.rowCount
                // Empty partitions are skipped. The one event is given each non-empty partition's
                // row count in turn, so with counts 0, 5 and 3 it is bound twice and ends with
                // rowCount 3.
                if (rowCount > 0) {
                    event.rowCount = rowCount.toLong()
                    subWorkspace.metadataStorage.bind(event)
                }
            }
        }
        else {
            for (subWorkspace in subCubeWorkspaces) {
                subWorkspace.metadataStorage.bind(event)
            }
        }
        event.invoke()
    }
}
