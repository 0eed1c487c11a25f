/*
 * Creates select fields for one data source from its resource container, its row count and one
 * row-index iterator shared by every field it builds. For a dimension, the representation is
 * chosen by how many members the session's filter gives for it: none, one, a few held as bitmaps,
 * or the full dimension column. Measures and the row index always read through the shared
 * iterator.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.IImmutableListBoolean
import kd.bos.olapServer.collections.ImmutableListBooleanByBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.pools.TaskResourceContainer

class SelectFieldCollectionBuilder {
    private val resourceContainer: TaskResourceContainer
    private val rowCount: Int
    private val rowIndexItr: IRowIndexIterator

    /**
     * ctor
     *
     * @param resourceContainer ResourceContainer
     * @param rowCount          数据源的行数
     * @param rowIndexItr       自然行索引迭代器
     */
    constructor(resourceContainer: TaskResourceContainer, rowCount: Int, rowIndexItr: IRowIndexIterator) {
        this.resourceContainer = resourceContainer
        this.rowCount = rowCount
        this.rowIndexItr = rowIndexItr
    }


    fun buildSelectField(selectDim: Dimension, querySession: QuerySession): IDimensionSelectField {
        return buildSelectField(selectDim, querySession.getDimensionFilterMembers(selectDim))
    }

    private fun buildSelectField(selectDim: Dimension, members: Collection<Member>?): IDimensionSelectField {
        if (members != null) {
            // For example, a filter with 3 members gives 3 bitmaps of rowCount bits each. Six or
            // more members fall back to the full dimension column.
            return when (members.size) {
                0 -> EmptyDimensionSelectField(selectDim)
                1 -> DimensionSelectFieldOne(selectDim, members.first())
                in 2..5 -> {
                    val memberArray = members.toTypedArray()
                    val memberBitmaps = Array<IImmutableListBoolean>(members.size) {
                        // The bitmaps are built in the same order as memberArray, so bitmap i
                        // belongs to member i.
                        ImmutableListBooleanByBitmap(resourceContainer.getQueryBitmap(selectDim, memberArray[it]), rowCount)
                    }
                    DimensionSelectFieldMore(selectDim, memberBitmaps, memberArray, rowIndexItr)
                }
                else -> createSelectDimension(selectDim)
            }
        }

        // When the filter gives no member list (null), a dimension with exactly one member is
        // still fixed to that member. Any other dimension gets the full column.
        return if (selectDim.members.count == 1) {
            val allMembers = Array(selectDim.members.count) { selectDim.members[it] }
            DimensionSelectFieldOne(selectDim, allMembers[0])
        } else {
            createSelectDimension(selectDim)
        }
    }

    private fun createSelectDimension(selectDim: Dimension): IDimensionSelectField {
        return DimensionSelectField(selectDim.name, selectDim, resourceContainer.getDimensionList(selectDim), rowIndexItr)
    }


    fun buildSelectField(selectMeasure: Measure): IMeasureSelectField {
        return MeasureSelectField(selectMeasure.name, resourceContainer.getMeasureList(selectMeasure), rowIndexItr)
    }

    fun buildRowIndexSelectField(): RowIndexSelectField {
        // This field shares rowIndexItr with every other field from this builder, so all of them
        // report the same current row.
        return RowIndexSelectField(rowIndexItr)
    }
}
