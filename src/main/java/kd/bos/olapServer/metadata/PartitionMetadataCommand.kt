/*
 * Applies a partition repair command to a cube. execute accepts only partition metadata with the
 * repair action, and partitionCube checks the requested dimension names before it rebuilds the
 * cube workspace with them as its partition dimensions.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class PartitionMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo,
							   private val olapWorkspace: OlapWorkspace,
							   private val cubeWorkspace: CubeWorkspace) {

	fun execute(): CellSet? {
		require(metadataCmdInfo.metadataType === MetadataTypes.Partition)
		when (metadataCmdInfo.action) {
			CommandTypes.repair -> {
				partitionCube()
				return null
			}
			else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
		}
	}

	private fun partitionCube() {
		val cube = cubeWorkspace.metadata
		if (metadataCmdInfo.ownerUniqueName != cube.name) {
			throw Res.getRuntimeException(Res.PartitionMetadataCommand_1, metadataCmdInfo)
		}
		val partitionSet = HashSet<String>()
		val partitionList = ArrayList<String>()
		// Each name must be an existing cube dimension and may appear only once; an unknown or
		// repeated name fails the whole command.
		for (elem in metadataCmdInfo.items) {
			if (cube.dimensions.contains(elem.name) && !partitionSet.contains(elem.name)) {
				partitionSet.add(elem.name)
				partitionList.add(elem.name)
			} else {
				throw Res.getRuntimeException(Res.PartitionMetadataCommand_1, metadataCmdInfo)
			}
		}
		// At least one dimension must stay outside the partition.
		if (partitionList.size == cube.dimensions.count) {
			throw Res.getRuntimeException(Res.PartitionMetadataCommand_2, metadataCmdInfo)
		}
		val curPartitionCount = if (cube.enabledPartition) cube.partition.partitionDimensions.count else 0
		// A request that names the same dimensions as the current partition, in any order, returns
		// without a rebuild. An empty request on an unpartitioned cube also returns without one.
		if (partitionSet.size == curPartitionCount) {
			if (curPartitionCount == 0) {
				return
			}
			var isRepeat = false
			isRepeat = true
			cube.partition.partitionDimensions.forEach { if (!partitionSet.contains(it.name)) isRepeat = false }
			if (isRepeat) {
				return
			}
		}
		// An empty list reaches this point when a partitioned cube is asked for no partition
		// dimensions.
		RepairPartitionCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, partitionList).use { reBuilder -> reBuilder.rebuild() }
	}
}
