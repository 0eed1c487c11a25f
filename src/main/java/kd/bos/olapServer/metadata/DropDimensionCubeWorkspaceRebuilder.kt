/*
 * Rebuilds a cube workspace without one dimension. reBuildMetadata removes the dimension from the
 * builder, from the partition dimensions when it is one, and from agg-shield rules.
 * createAddOrUpdateStrategy supplies a merge that adds measure values together when two rows have
 * to be combined.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.olap.fel.common.OperateUtils

/*删除维度时重建立方体：生成去掉该维度的元数据，
并把删除维度后重复的行的度量值相加*/
class DropDimensionCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace,
                                          source: CubeWorkspace,
                                          private val dropDimension: Dimension,
                                          private val isPartitionDimension: Boolean) : CubeWorkspaceRebuilder(olapWorkspace, source) {

    override fun reBuildMetadata(builder: CubeBuilder) {
        builder.dimensions.remove(dropDimension.name)
        if (isPartitionDimension) {
            // Only a DimensionPartitionBuilder can hold partition dimensions; any other partition
            // kind throws NotSupportedException. If the dropped dimension was the only partition
            // dimension, partitioning is turned off by setting partition to null.
            builder.partition.let { it as? DimensionPartitionBuilder ?: throw NotSupportedException() }.let {
                it.dimensions.filter { it != dropDimension.name }.toTypedArray().let { newPartitionDimensions ->
                    if (newPartitionDimensions.isEmpty()) builder.partition = null
                    else it.dimensions = newPartitionDimensions
                }
            }
        }
        //从agg屏蔽规则中移除对删除维度的引用
        DimensionMetadataCommand.removeDimensionInAggShieldBuilder(builder.aggShieldRules, dropDimension.name)
    }

    override fun createAddOrUpdateStrategy(): IAddOrUpdateStrategy<IMeasureValues>? =
            DropDimensionAddOrUpdateStrategy()

    private class DropDimensionAddOrUpdateStrategy : IAddOrUpdateStrategy<IMeasureValues> {
        // Values are summed measure by measure into a new object and neither input is changed;
        // e.g. current [3, 5] and new [2, 1] give [5, 6]. The count comes from current, and
        // newValue is read at the same indexes.
        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
            val count = current.count
            val result = MeasureValues(count)
            (0 until count).forEach { index ->
                result.set(index, OperateUtils.add(current.get(index), newValue.get(index)))
            }
            return result
        }

        override val supportModifiedValue: Boolean
            get() = true
    }

    private class MeasureValues(override val count: Int) : IMeasureValues {

        /**
         * Each slot starts as Unit rather than null until set fills it.
         */
        private val values = Array<Any?>(count) { Unit }

        fun set(index: Int, value: Any?) {
            // An index outside 0 until count makes require throw IllegalArgumentException.
            require(index in 0 until count)
            values[index] = value
        }

        override fun get(measureIndex: Int) = values[measureIndex]
    }

}
