/*
 * Maps dimension keys to partition positions and lists the partition items and partition
 * dimensions.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.objectModel.IImmutableCollection
import kd.bos.olapServer.dataEntities.IDimensionKeys

interface ICubePartitionMetadata {

    fun getPartitionPosition(keys: IDimensionKeys): Int

    val allPartitionItems: List<IPartitionItem>

    val partitionDimensions: IImmutableCollection<Dimension>
}
