/*
 * Iterator that, after each successful next, exposes a target key together with its factor unit, a
 * value, its index in the main cube and whether a null should be written.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.computingEngine.FactorUnit
import kd.bos.olapServer.dataEntities.IDimensionKeys

interface IKeyUnitPairIterator : IIterator {
    val factorUnit: FactorUnit

    val targetKey: IDimensionKeys

    val value: Any?

    val targetKeyIndexAtMainCube: Long

    /**
     * 是否需要写入空值
     */
    val writeNullToCube: Boolean
}
