/*
 * Adapts a long converter over int arrays to dimension keys, wrapping each decoded array in a
 * SimpleRowKey bound to the cube. The max comes from the inner converter.
 */
package kd.bos.olapServer.storages.converters

import kd.bos.olapServer.collections.ILongConverter
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

/**
 * 维度主键存储转换器
 */
internal class DimensionKeysLongConverter(
    val cube: Cube,
    private val realConverter: ILongConverter<IntArray>
) : ILongConverter<IDimensionKeys> {
    override val max: Long
        get() = realConverter.max

    /**
     * Only SimpleRowKey inputs work, and any other IDimensionKeys throws ClassCastException.
     */
    override fun toX(y: IDimensionKeys): Long =
        realConverter.toX((y as SimpleRowKey).array)

    override fun toY(x: Long): IDimensionKeys =
        SimpleRowKey(cube, realConverter.toY(x))
}
