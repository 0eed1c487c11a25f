/*
 * Wraps a parent reader over several dimension fields and skips rows whose combination of member
 * positions was already returned. Each row's positions are copied into one shared int array
 * backing a key object, which is checked against and added to a hash set held in pooled byte
 * buffers. The set stores each key packed into a single number: a long when the largest packed
 * value fits, otherwise a BigInteger. The packing range comes from the member positions that the
 * query's dimension filters allow, or from all members for an unfiltered dimension. Construct it,
 * call next() until it returns false, then call close().
 */
package kd.bos.olapServer.selects

import java.math.BigInteger

import kd.bos.olapServer.collections.IMutableSet
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.BigIntegerConverter
import kd.bos.olapServer.memoryMappedFiles.HashDimensionKeysSet
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.LongConverter
import kd.bos.olapServer.memoryMappedFiles.MutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.MutableListBigIntegerEntry
import kd.bos.olapServer.memoryMappedFiles.MutableListLongEntry
import kd.bos.olapServer.memoryMappedFiles.MutableSetT
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.storages.converters.DimensionKeysWithoutCube
import kd.bos.olapServer.storages.converters.DimensionKeysWithoutCubeBigIntConverter
import kd.bos.olapServer.storages.converters.DimensionKeysWithoutCubeLongConverter

/** 多个维度的Distinct */
internal class DistinctQueryReader(pool: ByteBufferResourcePool,
                                   private val cube: Cube,
                                   private val query: Query,
                                   private val parent: IQueryReader) : IQueryReader {

    companion object {
        const val LimitCount: Long = 1000000
    }

    /**
     * Holds one slot per query dimension, each starting at -1. rowKey reads this same array, so
     * refilling it changes the key in place without allocating.
     */
    val data: IntArray
    private val rowKey: DimensionKeysWithoutCube
    private val dimSelectFields: List<IDimensionSelectField>
    private val multiSet: IMutableSet<IDimensionKeys>

    override val selectFields: ISelectFieldCollection
        get() = parent.selectFields

    init {
        // Only multi-field selects reach this class; distinct() sends a single field to
        // SingleDistinctQueryReader.
        require(this.selectFields.count > 1)

        this.data = IntArray(this.query.dimensions.count) { -1 }
        this.rowKey = DimensionKeysWithoutCube(this.data)
        // The cast throws if a parent field is not a dimension field, so distinct() checks this
        // beforehand.
        this.dimSelectFields = this.parent.selectFields.map { it as IDimensionSelectField }
        // Key slot i is filled from select field i, so the query's dimension count must equal the
        // field count.
        require(this.rowKey.count == this.dimSelectFields.size)

        val resProvider = CachedByteBufferProvider(pool)
        val bucketMetadata = ArrayMetadata(resProvider.getOrCreate("buckets.dat", false))
        val valueMetadata = ListMetadata(resProvider.getOrCreate("entries.dat", false))
        val bucket = MutableArrayInt(bucketMetadata)

        // 获取各维的所有成员位置的列表
        val dimInfo = this.getDimInfo()

        val converter = BigIntegerConverter(dimInfo)
        this.multiSet = when {
            // 使用long存储
            converter.maxValue < BigInteger.valueOf(Long.MAX_VALUE) -> {
                val valueList = MutableListLongEntry(valueMetadata)
                val longSet = MutableSetT(bucket, valueList)
                val dimKeysConverter = DimensionKeysWithoutCubeLongConverter(LongConverter(dimInfo))
                HashDimensionKeysSet<IDimensionKeys, Long>(dimKeysConverter, longSet)
            }
            else -> {
                // 使用BigInteger存储
                val dimKeysConverter = DimensionKeysWithoutCubeBigIntConverter(converter)
                // Each BigInteger entry gets as many bytes as the two's-complement encoding of the
                // largest packed value needs.
                val valueList = MutableListBigIntegerEntry(valueMetadata, converter.maxValue.toByteArray().size)
                val bigIntSet = MutableSetT(bucket, valueList)
                HashDimensionKeysSet<IDimensionKeys, BigInteger>(dimKeysConverter, bigIntSet)
            }
        }
    }

    /** 获取各维的所有成员位置的列表,固定顺序 */
    private fun getDimInfo(): Array<MutableList<Int>> {
        val dimNames = this.query.dimensions.map { it.name }

        // 在Filter中找出本次查询涉及到的且维度过滤的成员位置列表,没有的话,就取所有
        val dimInfo = Array(dimNames.size) { DimensionFilter(this.cube.dimensions[dimNames[it]]) }
        // Maps a cube dimension position to its index in the query's dimension list, or to -1 when
        // that dimension is not queried. For example, querying cube dimensions at positions 3 then
        // 0 gives indexMap[3]=0 and indexMap[0]=1.
        val indexMap = IntArray(this.cube.dimensions.count) { -1 }
        dimNames.forEachIndexed { index, name -> indexMap[this.cube.dimensions[name].position] = index }
        val filter = this.query.filter
        if (filter != null) {
            val dimFilterList = ArrayList<DimensionFilter>()
            this.fillChildrenFromFilter(filter, dimNames, dimFilterList)
            dimFilterList.forEach {
                val dimIndex = indexMap[it.dimension.position]
                // Collected filters name only queried dimensions, so each filter maps to a slot.
                require(dimIndex != -1)
                // Members from every filter on the same dimension are appended to that dimension's
                // list.
                dimInfo[dimIndex].members.addAll(it.members)
            }
        }
        // 对所有没有指定过滤成员的加上所有成员
        (0 until dimNames.size).forEach {
            if (dimInfo[it].members.isEmpty())
                dimInfo[it].members.addAll(this.cube.dimensions[dimNames[it]].members)
        }

        // Returns the member positions for each query dimension, in query order; these set the
        // value range the key converters pack into.
        return Array(dimInfo.size) { dimIndex ->
            // 构建小数据集的位置范围
            dimInfo[dimIndex].members.map { it.position }.toMutableList()
        }
    }

    /**
     * Walks the filter tree depth first, recursing into each child before testing it, and collects
     * every DimensionFilter on a queried dimension at any depth below the root. The root filter
     * itself is never collected.
     */
    private fun fillChildrenFromFilter(x: Filter, dimNames: List<String>, mutableList: MutableList<DimensionFilter>) {
        if (x.hasChildren) {
            val iterator = x.children
            while (iterator.hasNext()) {
                val item = iterator.next()
                this.fillChildrenFromFilter(item, dimNames, mutableList)
                if (item is DimensionFilter) {
                    if (dimNames.contains(item.dimension.name))
                        mutableList.add(item)
                }
            }
        }
    }

    private fun fillRowKey() {
        (0 until dimSelectFields.size).forEach {
            // Slot i takes the current position of select field i, read from the parent's current
            // row.
            this.data[it] = this.dimSelectFields[it].current
        }
    }

    override operator fun next(): Boolean {
        if (!this.parent.next())
            return false

        this.fillRowKey()
        // Advances the parent past every row whose key is already in the set; when the parent runs
        // out of rows, this reader ends too.
        while (this.multiSet.contains(this.rowKey)) {
            if (!this.parent.next())
                return false
            this.fillRowKey()
        }

        // Records the new key so later rows with the same positions are skipped. The parent stays
        // on this row, so the fields read from it.
        this.multiSet.getOrPut(this.rowKey)

        return true
    }

    override fun close() {
        // Only the parent is closed here.
        this.parent.close()
    }
}
