/*
 * Metadata event for removing a dimension from a cube, holding both workspaces and flags for empty
 * data and partition dimension; onlyDefaultMember starts true and isRebuild false, and both stay
 * writable.
 */
package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

class DropDimensionEvent(
        val olapWorkspace: OlapWorkspace,
        val cubeWorkspace: CubeWorkspace,
        val dimension: Dimension,
        val isEmptyData: Boolean,
        val isPartitionDimension: Boolean,
        var onlyDefaultMember: Boolean = true,
        var isRebuild: Boolean = false
) : MetadataEvent()
