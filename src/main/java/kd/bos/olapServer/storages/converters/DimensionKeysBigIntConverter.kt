/*
 * Adapts a BigInteger converter over int arrays to dimension keys, wrapping each decoded array in
 * a SimpleRowKey bound to the cube.
 */
package kd.bos.olapServer.storages.converters

import java.math.BigInteger

import kd.bos.olapServer.collections.IConverter
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

/**
 * 维度主键存储转换器
 */
internal class DimensionKeysBigIntConverter(
    val cube: Cube,
    private val realConverter: IConverter<BigInteger, IntArray>
) : IConverter<BigInteger, IDimensionKeys> {
    /**
     * Only SimpleRowKey inputs work, and any other IDimensionKeys throws ClassCastException.
     */
    override fun toX(y: IDimensionKeys): BigInteger =
        realConverter.toX((y as SimpleRowKey).array)

    override fun toY(x: BigInteger): IDimensionKeys =
        SimpleRowKey(cube, realConverter.toY(x))
}
