/*
 * Builds one proxy field for each query dimension and measure, plus an optional row-index field.
 * Each proxy first points at an empty field. Readers can keep the same collection while
 * updateProxyField repoints the proxies at real fields for each sub-partition workspace. Fields
 * can be looked up by name through the map, or by position through the array. The array order is
 * dimensions, then measures, then the row index.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.PartitionCubeWorkspace
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.getRuntimeException

class PartitionSelectFieldCollection(query: Query) : ISelectFieldCollection {

    /**
     * Map索引
     **/
    private val _proxyFieldMap: MutableMap<String, SelectFieldProxy<*>> = HashMap()

    /**
     * 索引+List，便于快速遍历
     **/
    private val _proxyFieldList: Array<SelectFieldProxy<*>>

    init {
        // This count is only the initial list capacity. For example, 2 dimensions, 3 measures and
        // a row index give 6.
        val totalFieldCount = query.dimensions.count + query.measures.count + if (query.includeRowIndexField)
            1
        else
            0
        val bufList = ArrayList<SelectFieldProxy<*>>(totalFieldCount)
        // Add DimensionProxy
        for (dim in query.dimensions) {
            val realDimField = DimensionSelectFieldProxy(EmptyDimensionSelectField(dim))
            bufList.add(realDimField)
            _proxyFieldMap[dim.name] = realDimField
        }
        // Add MeasureProxy
        for (measure in query.measures) {
            val realMeasureField = MeasureSelectFieldProxy(measure, EmptyMeasureSelectField(measure.name))
            bufList.add(realMeasureField)
            // If a measure has the same name as a dimension, the map keeps only the measure, while
            // the list holds both.
            _proxyFieldMap[measure.name] = realMeasureField
        }
        if (query.includeRowIndexField) {
            // The partition position stays -1 until updateProxyField sets the real one.
            val rowIndexSelectField = RowIndexSelectFieldProxy(-1, RowIndexSelectField.emptyRowIndexSelectField)
            bufList.add(rowIndexSelectField)
            _proxyFieldMap[rowIndexSelectField.name] = rowIndexSelectField
        }

        _proxyFieldList = bufList.toTypedArray()
    }

    override operator fun get(key: String): ISelectField {
        val proxy = _proxyFieldMap[key]
        if (proxy == null)
            // An unknown name throws here, whereas tryGet returns null for the same case.
            throw Res.metadataCollectionException_3.getRuntimeException(key)
        return proxy
    }

    override fun get(index: Int): ISelectField {
        // An index outside 0 until count throws the array's out-of-bounds exception.
        return _proxyFieldList[index]
    }

    override fun tryGet(key: String): ISelectField? {
        return _proxyFieldMap[key]
    }

    override val count: Int get() {
        return _proxyFieldList.size
    }

    override fun iterator(): Iterator<ISelectField> {
        return _proxyFieldList.iterator()
    }

    /**
     * 修改查询用的字段（核心）
     * @param subWorkspace 子分区Cube存储
     * @param fieldBuilder SelectField实例创建类
     * @param querySession 子分区Cube查询会话
     **/
    fun updateProxyField(subWorkspace: PartitionCubeWorkspace, fieldBuilder: SelectFieldCollectionBuilder, querySession: QuerySession) {
        val cube = subWorkspace.metadata
        // The sub-cube's dimension count decides which query dimensions are fixed in this
        // partition.
        val subDimensionCount = cube.dimensions.count
        for (proxyField in _proxyFieldList) {
            when (proxyField) {
                is DimensionSelectFieldProxy -> {
                    val dim = proxyField.dimension
                    // A dimension whose position is at or beyond the sub-cube's dimension count is
                    // not stored in the sub-cube. It is read as the partition's fixed member
                    // instead. For example, with 3 sub-cube dimensions, a dimension at position 4
                    // is fixed.
                    proxyField.realField = if (dim.isFixedMember(subDimensionCount))
                        FixedDimensionSelectField(dim, subWorkspace.partitionItem.getFixedMember(dim).position)
                    else
                        fieldBuilder.buildSelectField(dim, querySession)
                }
                is MeasureSelectFieldProxy -> proxyField.realField = fieldBuilder.buildSelectField(cube.measures[proxyField.name])
                is RowIndexSelectFieldProxy -> {
                    // The partition position is set together with the new row field, so the
                    // proxy's Long row index combines this partition with its local row.
                    proxyField.partitionPosition = subWorkspace.partitionItem.position
                    proxyField.realField = fieldBuilder.buildRowIndexSelectField()
                }
                else -> throw NotSupportedException()
            }
        }
    }

    private fun Dimension.isFixedMember(subDimensionCount: Int) = this.position >= subDimensionCount
}
