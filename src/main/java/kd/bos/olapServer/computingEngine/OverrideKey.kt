/*
 * Presents the base key with overrides applied to it.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

class OverrideKey(cube: Cube, private val baseKey: IDimensionKeys, private val data: OverrideData) : DimensionKeysBase(cube) {
    /**
     * Example: override data [-1, 5] over base key [2, 7] reads as [2, 5]; any negative override
     * value falls through to the base key.
     */
    override fun get(dimensionIndex: Int): Int {
        val index = data[dimensionIndex]
        return if (index < 0) baseKey[dimensionIndex] else index
    }
}
