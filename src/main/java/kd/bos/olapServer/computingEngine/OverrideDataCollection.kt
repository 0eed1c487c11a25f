/*
 * Enumerates every dimension-key combination in a computing scope. For each dimension, the value
 * comes from the first rule that applies. A target value above -1 from the computing unit fixes
 * that dimension. Otherwise the filter's members for that dimension are used, and with neither,
 * either all members or only stored members are taken. `current` hands back the one
 * `dimensionKeys` array given to the builder, never a copy.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.MemberStorageTypes

class OverrideDataCollection(cube: Cube, filter: DimensionFilterCollection, includeDynamicMemberWhenNullFilter : Boolean, unit : IComputingUnit) : IReferenceIterator<IntArray> {

    private val dimensionKeys : IntArray
    private val seq : IIterator

    init {
        val dims = cube.dimensions
        dimensionKeys = IntArray(dims.count)
        val builder = IntArraySequenceBuilder(dimensionKeys)
        for (k in 0 until dims.count) {
            val dim = dims[k]
            val targetValue = unit.target[k]
            // A negative target means the unit does not pin this dimension.
            if(targetValue > -1){
                builder.setFixedValue(k, targetValue)
                continue
            }

            val findFilter = filter[dim]

            if (findFilter != null){
                builder.setArrayValue(k, findFilter.members.map { it.position }.toIntArray())
                continue
            }

            // With no filter, the flag chooses the full position range 0..count-1 rather than only
            // members whose storage type is Stored.
            if (includeDynamicMemberWhenNullFilter) {
                builder.setRangeValue(k, 0, dim.members.count - 1)
            } else {
                builder.setArrayValue(k, dim.members.filter { it.storageType == MemberStorageTypes.Stored }.map { it.position }.toIntArray())
            }
        }
        seq = builder.build()
    }

    override fun next(): Boolean {
        return seq.next()
    }

    override val current: IntArray get() {
        return dimensionKeys
    }
}
