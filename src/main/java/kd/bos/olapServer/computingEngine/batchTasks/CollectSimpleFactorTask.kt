/*
 * Variant of the factor collection task that runs its query with the simple-filter flag set. It
 * pairs each row with computing units through a TargetSimpleIterator built on the units'
 * dependency mapper.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace

@Suppress("unused")
internal class CollectSimpleFactorTask(computingWorkspace: ComputingWorkspace, units: UnitDependencyMapperContainer.UnitContainer) : CollectFactorTask(computingWorkspace, units,true) {
    override fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>): IKeyUnitPairIterator {
        val wk = this.computingWorkspace
        // A fresh dependency mapper is created on each call.
        val dependencies = this.units.createMapper()
        return TargetSimpleIterator(wk.cube, dependencies, rowsItr)
    }
}
