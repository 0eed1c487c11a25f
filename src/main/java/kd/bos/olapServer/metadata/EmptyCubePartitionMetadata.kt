/*
 * Singleton partition metadata for a cube without partitions. The position lookup and both
 * properties throw NotSupportedException, so callers must check for this object before using it.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.objectModel.IImmutableCollection
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys

object EmptyCubePartitionMetadata : ICubePartitionMetadata {
    override fun getPartitionPosition(keys: IDimensionKeys): Int {
        throw NotSupportedException()
    }

    override val allPartitionItems: List<IPartitionItem>
        get() = throw NotSupportedException()

    override val partitionDimensions: IImmutableCollection<Dimension>
        get() = throw NotSupportedException()
}
