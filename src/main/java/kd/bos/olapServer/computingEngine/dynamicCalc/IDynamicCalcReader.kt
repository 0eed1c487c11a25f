/*
 * Row cursor: after next() returns true, currentDimensionKey and currentValue describe the current
 * row.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys

interface IDynamicCalcReader : IIterator {
    val currentDimensionKey: IDimensionKeys
    val currentValue: Any?
}
