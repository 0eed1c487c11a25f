/*
 * Supplies the row source for collecting complex factors: a TargetComplexIterator over the
 * workspace cube, a dependency mapper built from units, the given row iterator and the computing
 * level's filter.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace

internal class CollectComplexFactorTask(computingWorkspace: ComputingWorkspace,
                                        units: UnitDependencyMapperContainer.UnitContainer

) : CollectFactorTask(computingWorkspace,units,false) {

    override fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>): IKeyUnitPairIterator {

        val wk = computingWorkspace

        // Each call builds a fresh mapper, so separate sources do not share one mapper.
        val dependencies = units.createMapper()

        return TargetComplexIterator(wk.cube, dependencies, rowsItr, wk.computingLevel.filter)

    }

}
