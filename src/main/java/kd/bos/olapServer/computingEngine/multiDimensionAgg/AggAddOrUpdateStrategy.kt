/*
 * Adds two ComputingResult values for the same key with OperateUtils.add and picks the main-cube
 * key index that the merged result keeps.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.olap.fel.common.OperateUtils

class AggAddOrUpdateStrategy() : IAddOrUpdateStrategy<ComputingResult> {

    override val supportModifiedValue: Boolean
        get() = true

    override fun modifiedValue(current: ComputingResult, newValue: ComputingResult): ComputingResult {
        val result = OperateUtils.add(current.measureValue, newValue.measureValue)
        // An index is kept only when current is negative and the new one is not: current -2 and
        // new 7 give 7, while current 5 gives Long.MIN_VALUE whatever the new index is.
        val idx = if (current.targetKeyIndexAtMainCube < 0L) (if (newValue.targetKeyIndexAtMainCube < 0L) Long.MIN_VALUE else newValue.targetKeyIndexAtMainCube) else Long.MIN_VALUE

        return ComputingResult(result, idx)
    }
}
