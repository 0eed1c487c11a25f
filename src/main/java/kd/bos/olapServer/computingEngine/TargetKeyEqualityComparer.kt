/*
 * Compares dimension keys on a chosen subset of dimension positions only. buildFromFilter leaves
 * out dimensions that a filter fixes to one member, since those cannot differ. It records those
 * members as fixed in a serializer builder, while the other dimensions are compared and
 * serialized. createTargetKeyEqualityComparer then chooses one of three comparers based on how
 * many dimensions remain.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.ILongConverter
import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer.dataEntities.ZipIntSerializer
import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.query.models.DimensionFilter

class TargetKeyEqualityComparer internal constructor(private val dimensionIndexes: IntArray, val serializers: Array<ZipIntSerializer>) :
    IEqualityComparer<IDimensionKeys> {
    init {
        // An empty index list would make every key equal and give every key hash 1.
        require(dimensionIndexes.size != 0)
    }

    var converter: ILongConverter<IntArray>? = null

    override fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean {
        for (i in this.dimensionIndexes) {
            if (x[i] != y[i]) return false
        }

        return true
    }

    override fun getHashCode(obj: IDimensionKeys): Int {
        var result = 1
        for (element in this.dimensionIndexes) {
            val memberId = obj[element]

            // Folds the ids in order. For a single id 7 the result is 4999559 + 7 = 4999566, and
            // longer keys wrap on Int overflow.
            result = 4999559 * result + memberId
        }

        return result
    }

    /**
     * Used when no dimension is fixed. It compares every position and also requires equal counts.
     */
    private object AllDimensionEqualityComparer : IEqualityComparer<IDimensionKeys> {
        override fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean {

            val size = x.count
            if (y.count != size) return false
            for (i in 0 until size) {
                if (x[i] != y[i]) return false
            }

            return true

        }

        override fun getHashCode(obj: IDimensionKeys): Int {
            var result = 1
            for (i in 0 until obj.count) {
                val memberId = obj[i]
                result = 4999559 * result + memberId
            }
            return result
        }
    }

    companion object {

        fun buildFromFilter(
            cube: Cube,
            filter: List<DimensionFilterItem>
        ): IEqualityComparer<IDimensionKeys> = buildFromFilter(
            cube.dimensions,
            DimensionFilterCollection.from(cube.dimensions, filter)
        )

        fun buildFromFilter(
            dimensions: DimensionCollection,
            filter: DimensionFilterCollection
        ): IEqualityComparer<IDimensionKeys> {

            // Filters are indexed by dimension position. If two items share a position, the later
            // one wins.
            val filterDict: Array<DimensionFilter?> = arrayOfNulls(dimensions.count)
            for (item in filter) {
                filterDict[item.dimension.position] = item
            }

            val serBuilder = ZipIntArraySerializerBuilder()
            val dimensionIndexes = ArrayList<Int>()
            for (dim in dimensions) {
                val filterItem = filterDict[dim.position]
                // A dimension counts as fixed only when its filter yields exactly one member.
                // Without a filter, the dimension is compared.
                val fx = filterItem?.onlyOneMember()
                if (fx != null) {
                    serBuilder.addFixedMember(fx)
                } else {
                    dimensionIndexes.add(dim.position)
                    serBuilder.add(dim)
                }
            }
            return createTargetKeyEqualityComparer(dimensions.count, serBuilder, dimensionIndexes)
        }

        internal fun createTargetKeyEqualityComparer(
            dimensionCount: Int,
            serBuilder: ZipIntArraySerializerBuilder,
            dimensionIndexes: List<Int>
        ): IEqualityComparer<IDimensionKeys> {
            val serializers = serBuilder.build()

            val comparer: IEqualityComparer<IDimensionKeys> =
                if (dimensionIndexes.isEmpty()) {
                    // When every dimension is fixed, keys are still compared on dimension 0 alone,
                    // which keeps the index list non-empty.
                    TargetKeyEqualityComparer(intArrayOf(0), serializers)
                } else if (dimensionIndexes.size == dimensionCount) {
                    // Serializers are not kept in this case.
                    AllDimensionEqualityComparer
                } else {
                    TargetKeyEqualityComparer(dimensionIndexes.toIntArray(), serializers)
                }
            return comparer
        }
    }

}
