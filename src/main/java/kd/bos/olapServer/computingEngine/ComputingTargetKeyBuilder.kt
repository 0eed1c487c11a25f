/*
 * Builds, for one base row key, an iterator over every target cell key that a computation writes.
 * The constructor works out, for each cube dimension, the member positions to walk through: the
 * filter's members where a filter exists, otherwise all of the dimension's members. buildTargetKey
 * then picks, per dimension, either one fixed position or that whole candidate list.
 * TargetKeyIterator hands these arrays to IntArraySequenceBuilder, and current copies the elem
 * buffer that was passed to the builder.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.tools.Res

internal class ComputingTargetKeyBuilder(private val cube: Cube, filter: DimensionFilterCollection) {

    private val dimensions = cube.dimensions
    private val membersPosition: Array<IntArray>

    init {
        // Every slot starts as the shared empty array, and each one is replaced below, either from
        // a filter or from the full member list.
        membersPosition = Array(dimensions.count) { emptyIntArray }
        val hasDimension = Array(dimensions.count) { false }
        for (fItem in filter) {
            // Slots are indexed by dimension position, so membersPosition lines up with the key
            // order of cube dimensions.
            val index = fItem.dimension.position
            hasDimension[index] = true
            // Positions are copied in the filter's member order; for example, members at positions
            // 3 and 7 give [3, 7].
            val arr = IntArray(fItem.members.size)
            var e = 0
            for (member in fItem.members) {
                arr[e++] = member.position
            }
            membersPosition[index] = arr
        }
        // dimensions without a filter take all of their members
        for (i in hasDimension.indices) {
            if (!hasDimension[i]) {
                val members = dimensions[i].members
                membersPosition[i] = IntArray(members.count)
                members.forEachIndexed { index, elem -> membersPosition[i][index] = elem.position }
            }
        }
    }

    fun buildTargetKey(baseRowKey: IDimensionKeys, left: OverrideData, factor: OverrideData): IReferenceIterator<IDimensionKeys> {
        // Both override arrays must describe the same number of dimensions, because they are read
        // side by side with one index.
        require(left.count == factor.count)
        val data = Array(left.count) { emptyIntArray }
        for (i in 0 until left.count) {
            // A value of -1 means no override on that dimension. If both are -1, the base row's
            // position is kept. If only left is -1, every candidate member is enumerated. If left
            // is fixed and factor is -1, the case is rejected. If both are fixed, left's position
            // is used. For example, left [-1, 5] with factor [-1, 2] and base key [4, 9] gives
            // [[4], [5]].
            if (left[i] == -1) {
                if (factor[i] == -1) {
                    data[i] = intArrayOf(baseRowKey[i])
                } else {
                    data[i] = membersPosition[i]
                }
            } else if (factor[i] == -1) {
                throw Res.getNotSupportedException(Res.computingTargetKeyBuilderException_1)
            } else {
                data[i] = intArrayOf(left[i])
            }
        }
        return TargetKeyIterator(cube, data)
    }

    /**
     * Walks every combination of the per-dimension position arrays, so the number of keys is the
     * product of their sizes.
     */
    private class TargetKeyIterator(private val cube: Cube, data: Array<IntArray>) : IReferenceIterator<IDimensionKeys> {

        private val elem = IntArray(data.size)
        private val _coreItr: IIterator

        init {
            val itrBuilder = IntArraySequenceBuilder(elem)
            for (i in data.indices) {
                itrBuilder.setArrayValue(i, data[i])
            }
            _coreItr = itrBuilder.build()
        }

        /**
         * The buffer is copied so that a returned key does not change when next advances the
         * shared elem array.
         */
        override val current: IDimensionKeys
            get() = TargetKey(cube, elem.copyOf())

        override fun next(): Boolean {
            return _coreItr.next()
        }
    }

    companion object {
        private val emptyIntArray = intArrayOf()
    }
}
