package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Iterator over computed cells; the key and value are read for the row the last next() moved to.
 */
internal interface IDynamicCalcReader : IIterator {
    fun getCurrentDimensionKey(): IDimensionKeys
    fun getCurrentValue(): Any?
}
