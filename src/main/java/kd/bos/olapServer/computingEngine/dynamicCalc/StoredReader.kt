/*
 * Adapts two iterators into a reader. next() advances only itr, while the key and value come from
 * itr2's current entry, so the two must move in step.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys

internal class StoredReader(
    private val itr: IIterator,
    itr2: IReferenceIterator<out MutableMap.MutableEntry<out IDimensionKeys, out Any?>>
) : IDynamicCalcReader {
    private val itr2: IReferenceIterator<MutableMap.MutableEntry<IDimensionKeys, Any?>>

    init {
        // The unchecked cast drops the out-projections so the entry can be read with its plain
        // types; the code only reads from it.
        @Suppress("UNCHECKED_CAST")
        this.itr2 = itr2 as IReferenceIterator<MutableMap.MutableEntry<IDimensionKeys, Any?>>
    }
    override fun next(): Boolean {
        return itr.next()
    }
    override val currentDimensionKey: IDimensionKeys get() {
        return itr2.current.key
    }
    override val currentValue: Any? get() {
        return itr2.current.value
    }

}
