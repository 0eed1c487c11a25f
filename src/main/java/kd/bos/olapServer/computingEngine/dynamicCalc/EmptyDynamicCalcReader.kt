/*
 * Stateless reader with no rows: next() returns false at once, currentDimensionKey throws
 * NotSupportedException, and currentValue always returns null.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys

internal object EmptyDynamicCalcReader : IDynamicCalcReader {
    override fun next(): Boolean {
        return false
    }
    override val currentDimensionKey: IDimensionKeys get() {
        throw NotSupportedException()
    }
    override val currentValue: Any? get() {
        return null
    }
}
