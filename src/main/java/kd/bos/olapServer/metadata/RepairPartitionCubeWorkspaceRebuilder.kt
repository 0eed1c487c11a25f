/*
 * Rebuilds a cube workspace through CubeWorkspaceRebuilder and changes only the partition part of
 * the metadata, setting it to the given dimension names.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer.metadata.builds.PartitionBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * 分区重构
 */
class RepairPartitionCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace,
											source: CubeWorkspace,
 											private val partitionDimensions: List<String>) : CubeWorkspaceRebuilder(olapWorkspace, source) {

	/**
	 * An empty list clears the partition; otherwise the names keep the order they were given in.
	 */
	override fun reBuildMetadata(builder: CubeBuilder) {
		builder.partition = if (partitionDimensions.isEmpty()) null else DimensionPartitionBuilder().apply {
			dimensions = partitionDimensions.toTypedArray()
		}
	}
}
