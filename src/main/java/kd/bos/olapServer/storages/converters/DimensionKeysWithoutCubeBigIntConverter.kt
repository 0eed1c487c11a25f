/*
 * Adapts a BigInteger converter over int arrays to cube-less dimension keys, wrapping decoded
 * arrays in DimensionKeysWithoutCube.
 */
package kd.bos.olapServer.storages.converters

import java.math.BigInteger

import kd.bos.olapServer.collections.IConverter
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * 维度主键存储转换器
 */
internal class DimensionKeysWithoutCubeBigIntConverter(
    private val realConverter: IConverter<BigInteger, IntArray>
) : IConverter<BigInteger, IDimensionKeys> {
    /**
     * Only DimensionKeysWithoutCube inputs work, and other key types throw ClassCastException.
     */
    override fun toX(y: IDimensionKeys): BigInteger =
        realConverter.toX((y as DimensionKeysWithoutCube).data)

    override fun toY(x: BigInteger): IDimensionKeys =
        DimensionKeysWithoutCube(realConverter.toY(x))
}
