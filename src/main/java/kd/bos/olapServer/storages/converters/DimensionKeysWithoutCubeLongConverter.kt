/*
 * Adapts a long converter over int arrays to cube-less dimension keys, wrapping decoded arrays in
 * DimensionKeysWithoutCube.
 */
package kd.bos.olapServer.storages.converters

import kd.bos.olapServer.collections.ILongConverter
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * 维度主键存储转换器
 */
internal class DimensionKeysWithoutCubeLongConverter(
    private val realConverter: ILongConverter<IntArray>
) : ILongConverter<IDimensionKeys> {
    override val max: Long
        get() = realConverter.max

    /**
     * Only DimensionKeysWithoutCube inputs work, and other key types throw ClassCastException.
     */
    override fun toX(y: IDimensionKeys): Long =
        realConverter.toX((y as DimensionKeysWithoutCube).data)

    override fun toY(x: Long): IDimensionKeys =
        DimensionKeysWithoutCube(realConverter.toY(x))
}
