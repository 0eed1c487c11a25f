/*
 * Builds a full dimension key for a cube. Leading positions come from a possibly shorter base key,
 * and each remaining dimension gets the position of the partition's fixed member.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.IPartitionItem

internal class UnMarkDimensionKeys(
    cube: Cube, partitionItem: IPartitionItem, baseKeys: IDimensionKeys
) : DimensionKeysBase(cube) {
    private val _keys: IntArray

    init {
        val count = cube.dimensions.count
        // Example: with 4 cube dimensions and a base key of count 2, indices 0 and 1 come from the
        // base key and 2 and 3 from the partition.
        _keys = IntArray(count) { i ->
            if (i < baseKeys.count) baseKeys[i]
            else partitionItem.getFixedMember(cube.dimensions[i]).position
        }
    }

    override fun get(dimensionIndex: Int): Int {
        return _keys[dimensionIndex]
    }
}
