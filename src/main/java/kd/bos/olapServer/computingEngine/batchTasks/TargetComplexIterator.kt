/*
 * Expands each source entry, a row key with its value, into the target keys that value feeds. For
 * each row, the mapper yields the dependent factor units, and for each unit the target builder
 * yields target keys under the dimension filters. next advances only the innermost target
 * iterator, which pulls the unit and source levels along. factorUnit, targetKey and value each
 * read the current position of their own level.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.computingEngine.ComputingTargetKeyBuilder
import kd.bos.olapServer.computingEngine.DimensionFilterCollection
import kd.bos.olapServer.computingEngine.FactorUnit
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

internal class TargetComplexIterator (cube: Cube,
                                      private val mapper: UnitDependencyMapperContainer.Mapper,
                                      private val source: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>,
                                      filter: DimensionFilterCollection) : IKeyUnitPairIterator {

    private val _unitsItr = source.flat {
        mapper.getDependencyComputingUnits(it.current.key)
    }
    /**
     * Reads source.current on every access, so it is always the row whose units are being
     * expanded.
     */
    private val baseRowKey: IDimensionKeys
        get() = source.current.key

    private val targetBuilder = ComputingTargetKeyBuilder(cube, filter)

    private val _targetItr = _unitsItr.flat {
        val currentFactorUnit = it.current
        // The target depends on the base row, the unit's target and the factor data, so one unit
        // can produce several keys.
        targetBuilder.buildTargetKey(baseRowKey, currentFactorUnit.unit.target, currentFactorUnit.factor.data)
    }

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
