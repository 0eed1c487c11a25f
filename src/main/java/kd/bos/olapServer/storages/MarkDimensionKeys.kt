/*
 * Dimension keys that forward every dimension lookup to baseKeys. The mutable baseKeys lets one
 * instance be pointed at other keys.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

internal class MarkDimensionKeys(
    cube: Cube,
    baseKeys: IDimensionKeys
) : DimensionKeysBase(cube)
{
    var baseKeys: IDimensionKeys = baseKeys

    override fun get(dimensionIndex: Int) = this.baseKeys[dimensionIndex]
}
