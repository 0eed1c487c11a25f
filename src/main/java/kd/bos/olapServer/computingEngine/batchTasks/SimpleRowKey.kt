/*
 * Wraps an int array of per-dimension member keys as a cube row key. Hashing is delegated to the
 * cube, and equality compares element by element against any IDimensionKeys. The array getter
 * exposes the live array, while clone gives an independent copy.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

class SimpleRowKey(private val cube: Cube, private val _array: IntArray = IntArray(cube.dimensions.count)): DimensionKeysBase(cube) {

    override operator fun get(dimensionIndex: Int) = _array[dimensionIndex]

    override val count: Int
        get() = _array.size

    val array: IntArray
        get() = _array

    override fun hashCode(): Int = cube.getKeyHashcode(_array)

    override fun equals(other: Any?): Boolean {
        // Any IDimensionKeys with the same count can be equal, not only a SimpleRowKey. For
        // example, [1,2] and [1,3] differ at index 1, so none returns false.
        if (other is IDimensionKeys && other.count == this._array.size) {
            return (0 until _array.size).none { other[it] != this[it] }
        } else {
            return false
        }
    }

    fun clone() : SimpleRowKey = SimpleRowKey(cube, this._array.clone())
}
