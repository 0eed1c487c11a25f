/*
 * Holds the metadata of one cube: its dimensions, measures, properties, partition metadata and
 * rules, with the name validated on construction. When partitioning is enabled, it also builds a
 * second Cube from the leading dimensions and returns it as the per-partition metadata. Key
 * hashing uses two arrays built on the first call and then cached: the hash codes of every member,
 * flattened, and the offset of each dimension's first member. The valid-data rules can be turned
 * into a dimension filter collection, and the dimension, member and measure names can be written
 * out as JSON.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.StringValidator

class Cube(xId: Int, val name: String,
           val dimensions: DimensionCollection, val measures: MeasureCollection,
           val properties: PropertyValueCollection,
           val partition: ICubePartitionMetadata,
           val aggRules: AggShieldRuleCollection,
           val validDataRules: ValidDataRuleCollection)
    :
    AbstractMetadata(xId) {
    init {
        StringValidator.validate(name)
    }


    /**
     * Stays null until getKeyHashcode first runs; then it holds the hash code of every member of
     * every dimension, in dimension order and then member order.
     */
    private var _hashcodeArray: IntArray? = null
    /**
     * Holds the offset of each dimension's first member within _hashcodeArray, filled at the same
     * time as that array.
     */
    private var _dimStartIndexes: IntArray? = null

    // The per-partition cube keeps only the leading non-partition dimensions.
    private val _subCube: Cube? = when {
        partition === EmptyCubePartitionMetadata -> null
        else -> {
            // Any partition other than the empty marker must be PartitionMetadata, or construction
            // fails with IllegalArgumentException.
            require(partition is PartitionMetadata)
            // For example, 5 dimensions and 2 partition dimensions give a sub-cube with
            // dimensions[0], [1] and [2].
            val subCubeDimensionSize = dimensions.count - partition.partitionDimensions.count
            val subDimensionArray = Array(subCubeDimensionSize) { i -> dimensions[i] }
            // The sub-cube keeps the same id and gets EmptyCubePartitionMetadata, so building it
            // stops here and creates no further sub-cube.
            val subCube = Cube(xId, name, DimensionCollection(subDimensionArray, name), measures,
                    properties, EmptyCubePartitionMetadata, aggRules, validDataRules)
            subCube
        }
    }

    val enabledPartition: Boolean
        get() = partition != EmptyCubePartitionMetadata

    val caption: String
        get() {
            val value = properties.get("caption")
            // An empty caption property falls back to the cube name.
            return if (value == "") name else value
        }

    val description: String
        get() = properties.get("description")

    // XOR of the member hash codes addressed by the key, one member index per dimension.
    fun getKeyHashcode(keyValues: IntArray): Int {
        var hashcodes = this._hashcodeArray
        var dimStartIndexes = this._dimStartIndexes
        // The cache is built only when either array is still missing.
        if (hashcodes == null || dimStartIndexes == null) {
            val pair = initDimStartIndexes()
            hashcodes = pair.first
            dimStartIndexes = pair.second
        }

        // The key must hold exactly one member index per dimension, or the call throws
        // IllegalArgumentException.
        require(keyValues.size == dimStartIndexes.size)
        // The first dimension starts at offset 0, so its index is used directly. Example:
        // dimensions of 3 and 4 members give offsets [0,3], and the key [2,1] returns hashcodes[2]
        // xor hashcodes[4].
        var value = hashcodes[keyValues[0]]
        val length = dimStartIndexes.size
        for (i in 1 until length) {
            val hashcode = hashcodes[dimStartIndexes[i] + keyValues[i]]
            if (hashcode != 0)
                value = value xor hashcode
        }
        return value
    }

    private fun initDimStartIndexes(): Pair<IntArray, IntArray> {
        var i = 0
        // Each entry is the running total of the member counts of the dimensions before it; for
        // example, counts 3, 4 and 2 give offsets 0, 3 and 7.
        val array = IntArray(dimensions.count) { index ->
            val result = i
            i += dimensions[index].members.count
            result
        }
        val hashcodeArray = ArrayList<Int>()
        this.dimensions.forEach { dim ->
            dim.members.forEach { member ->
                hashcodeArray.add(member.hashCode())
            }
        }
        val value = Pair(hashcodeArray.toIntArray(), array)
        this._hashcodeArray = value.first
        this._dimStartIndexes = value.second
        return value
    }

    /**
     * Throws NotSupportedException when the cube has no partitioning.
     */
    fun getPartitionCubeMetadata(): Cube {
        return this._subCube ?: throw NotSupportedException()
    }

    fun getPartitionCubeMetadata(partitionItem: IPartitionItem): Cube {
        return this._subCube ?: throw NotSupportedException()
    }

    /**
     * Rebuilt on every access. It accepts only DefaultValidDataRule and throws
     * NotSupportedException for any other rule. It adds one filter item, holding the member names,
     * for each filter item of each valid set, and passes repeated dimensions on as they are.
     */
    val validFilterCollection: DimensionFilterCollection get() {
        val dimensionFilters = ArrayList<DimensionFilterItem>()
        this.validDataRules.forEach {
            if (it !is DefaultValidDataRule)
                throw NotSupportedException()
            it.validSets.forEach {
                it.filterItems.forEach {
                    val dfiName = it.dimension.name
                    val dfiItems = it.members.map { it.name }.toMutableList()
                    dimensionFilters.add(DimensionFilterItem(dfiName, dfiItems))
                }
            }
        }
        return DimensionFilterCollection.from(this.dimensions, dimensionFilters)
    }

    override fun toString(): String {
        return "Cube:" + name + " (Dimensions=" + dimensions.count + ",Measures=" + measures.count + "),validDataRules=" + validDataRules.count + ",aggShieldRules=" + aggRules.count
    }

    /**
     * Writes only names: the cube name, each dimension with its member names, and the measure
     * names.
     */
    fun toJsonV1(): String {
        val jCube = JCube(this.name)
        this.dimensions.forEach { d ->
            val jDim = JDimension(d.name)
            d.members.forEach { m ->
                jDim.members.add(JMember(m.name))
            }
            jCube.dimensions.add(jDim)
        }
        this.measures.forEach { m ->
            jCube.measures.add(JMeasure(m.name))
        }
        val s = JsonHelper.mapper.writeValueAsString(jCube)
        return s
    }

    /**
     * These classes describe only the JSON shape used by toJsonV1.
     */
    private class JCube(val name: String,
                        val dimensions: MutableList<JDimension> = ArrayList(),
                        val measures: MutableList<JMeasure> = ArrayList())

    private class JDimension(val name: String,
                             val members: MutableList<JMember> = ArrayList())

    private class JMeasure(val name: String)

    private class JMember(val name: String)

    companion object {
        val metadataRequireServerMinVersion = Version(7, 0)
    }
}
