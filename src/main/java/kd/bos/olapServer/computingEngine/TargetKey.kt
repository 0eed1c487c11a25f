/*
 * A key backed by an IntArray of member ids that also serves as an iterator over itself: the first
 * next() returns true and every later call returns false. Equality accepts any IDimensionKeys with
 * the same count and the same ids. The hash is computed by the cube from the array.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

internal class TargetKey(
    private val cube:Cube,
    private val data:IntArray
) :DimensionKeysBase(cube), IReferenceIterator<TargetKey>
{
    override val current = this
    private var canIterate = true
    override fun next(): Boolean {
        if(canIterate){
            canIterate=false
            return true
        }
        return false
    }

    override fun get(dimensionIndex: Int): Int {
        return data[dimensionIndex]
    }

    override fun hashCode(): Int {
        return cube.getKeyHashcode(data)
    }

    override fun equals(other: Any?): Boolean {
        if (other is IDimensionKeys) {
            if (other.count == data.size) {
                for (i in data.indices) {
                    if (other[i] != data[i])
                        return false
                }
                return true
            }

        }
        return false
    }
}
