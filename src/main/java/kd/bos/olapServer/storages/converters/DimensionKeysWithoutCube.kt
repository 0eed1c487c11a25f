/*
 * Holds a dimension key as a bare int array with no cube. Equality and hash follow the array
 * contents, so equal positions in equal order act as one map key.
 */
package kd.bos.olapServer.storages.converters

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.tools.JsonHelper

internal class DimensionKeysWithoutCube(val data: IntArray) : IDimensionKeys {
    override val count: Int
        get() = data.size

    override fun get(dimensionIndex: Int): Int = data[dimensionIndex]

    override fun equals(other: Any?): Boolean {
        // After the is check, the smart cast picks the typed overload below instead of recursing
        // into this method.
        return other is DimensionKeysWithoutCube && equals(other)
    }

    fun equals(other: DimensionKeysWithoutCube): Boolean {
        return data.contentEquals(other.data)
    }

    override fun hashCode(): Int = data.contentHashCode()

    override fun toString(): String {
        // Renders the positions as a JSON array through the shared mapper.
        return JsonHelper.mapper.writeValueAsString(data)
    }
}
