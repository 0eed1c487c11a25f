/*
 * Hands one cube workspace's stored data to readers. It gives a dimension-keys reader over the key
 * list of each dimension, and a lazily produced measure reader for each measure.
 */
package kd.bos.olapServer.tools

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.dataAdapter.IDimensionKeysReader
import kd.bos.olapServer.dataAdapter.IMeasureDataReader
import kd.bos.olapServer.dataAdapter.IPartitionReadAdapter
import kd.bos.olapServer.storages.AbstractCubeWorkspace

class PartitionReadAdapter(private val cubeWorkspace: AbstractCubeWorkspace, override val partitionKey: String) : IPartitionReadAdapter {

    override fun createDimensionKeysReader(): IDimensionKeysReader {
        // With partitioning enabled, dimensions come from the partition cube metadata instead of
        // the cube's own list.
        val dimensions = if (cubeWorkspace.metadata.enabledPartition)
            cubeWorkspace.metadata.getPartitionCubeMetadata().dimensions
        else
            cubeWorkspace.metadata.dimensions
        val list = Array<IImmutableListInt>(dimensions.count){ i ->
            cubeWorkspace.dataStorage.getOrCreateDimensionKey(dimensions[i])
        }
        return DimensionKeysReader(list)
    }

    override fun createMeasureDataReaders(): Iterator<IMeasureDataReader> {
        // The sequence fetches each measure's list only when the iterator reaches it, not all up
        // front.
        return sequence{
            for (measure in cubeWorkspace.metadata.measures){
                val list = cubeWorkspace.dataStorage.getOrCreateMeasure(measure)
                val reader = MeasureDataReader(list, measure.name)
                yield(reader)
            }
        }.iterator()
    }
}
