/*
 * Turns the keys that one computing unit yields into pending calculation rows for that unit. The
 * constructor builds the key source from the workspace cube, the level filter and the unit, and a
 * validity filter. When dynamic calculation is on, it also builds a stored filter from aggregation
 * shield rules. executeJobCore drains the inner iterator and keeps each key that passes the
 * combined filter. For each kept key it adds a CalcUnitFactor carrying unitSequence to a writer on
 * the workspace's shared target list, then flushes that writer.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.OverrideDataCollection
import kd.bos.olapServer.computingEngine.and
import kd.bos.olapServer.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.storages.tempStorages.CalcUnitFactor

class FullComputingTask(
    private val computingWorkspace: ComputingWorkspace,
    unit: IComputingUnit,
    private val unitSequence: Int
) : ComputingTask() {
    private val overrideItr = OverrideDataCollection(
        computingWorkspace.cube,
        computingWorkspace.computingLevel.filter,
        computingWorkspace.computingLevel.includeDynamicMemberWhenNullFilter,
        unit
    )

    /**
     * Stays null when dynamicCalcEnabled is false, and the rule scan then never runs; otherwise it
     * runs once per task, at construction.
     */
    private val _storedFilter = if (dynamicCalcEnabled) {
        AggShieldRuleFilterBuilder(computingWorkspace.cube).run {
            scanForFullComputing(unit, computingWorkspace.computingLevel.filter)
            storedFilter
        }
    } else null

    private val _validFilter = computingWorkspace.cube.validDataRules.validFilter

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val keyIterator = FullKeyUnitPairIterator()

        val tempTargetSet = computingWorkspace.sharedResourceContainer.targetList.createWriter()

        // The stored filter is cloned on every run, so the instance built in the constructor is
        // never matched against directly.
        val filter = _validFilter and _storedFilter?.clone()

        var cancelToken = CancellableToken.getContinueToken()
        // The loop ends when keys run out or when the token no longer allows continuing. In both
        // cases the rows added so far are still flushed.
        while (keyIterator.next() && cancelToken.canContinue()) {
            val targetKey = keyIterator.targetKey
            if (filter.match(targetKey)) {
                val row = CalcUnitFactor(
                    targetKey,
                    unitSequence,
                    keyIterator.targetKeyIndexAtMainCube,
                    -1,
                    null
                )
                tempTargetSet.add(row)
            }
        }

        tempTargetSet.flush()
    }

    inner class FullKeyUnitPairIterator : IIterator {
        /**
         * Pulls from overrideItr through 512 preallocated row keys. Each produced SimpleRowKey
         * gets a copyOf of the source's current array, so it never shares that array.
         */
        private val source = BatchLockedResourceIterator<IDimensionKeys, SimpleRowKey, IReferenceIterator<IntArray>>(
            overrideItr,
            Array(512) { SimpleRowKey(computingWorkspace.cube) }
        ) { sourceItem ->
            SimpleRowKey(
                computingWorkspace.cube,
                sourceItem.current.copyOf()
            )
        }

        override fun next(): Boolean = source.next()

        val targetKey: IDimensionKeys get() = source.current

        /**
         * Always -2, whatever the key, and this is the main-cube index that every CalcUnitFactor
         * from this task receives.
         */
        val targetKeyIndexAtMainCube get() = -2L
    }
}
