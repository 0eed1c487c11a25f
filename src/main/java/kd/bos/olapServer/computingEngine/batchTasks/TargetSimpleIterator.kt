/*
 * Works like TargetComplexIterator without dimension filters. Each source row is expanded into its
 * dependent factor units, and each unit maps to exactly one target key. next advances only the
 * target iterator, which moves the unit and source iterators as they run out.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.computingEngine.FactorUnit
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.OverrideKey
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

internal class TargetSimpleIterator (cube: Cube,
                                     private val mapper: UnitDependencyMapperContainer.Mapper,
                                     private val source: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>) : IKeyUnitPairIterator {

    private val _unitsItr = source.flat {
        mapper.getDependencyComputingUnits(it.current.key)
    }

    private val baseRowKey: IDimensionKeys
        get() = source.current.key

    /**
     * Uses a one-to-one map: each unit gives an OverrideKey over the current base row and the
     * unit's target.
     */
    private val _targetItr = _unitsItr.map { OverrideKey(cube, baseRowKey, it.unit.target) }

    override val factorUnit: FactorUnit
        get() = _unitsItr.current

    override val targetKey: IDimensionKeys
        get() = _targetItr.current

    override val value: Any?
        get() = source.current.value

    /**
     * Every entry reports -2 here and false for writeNullToCube.
     */
    override val targetKeyIndexAtMainCube: Long
        get() = -2

    override val writeNullToCube: Boolean
        get() = false

    override fun next(): Boolean =
            _targetItr.next()
}
