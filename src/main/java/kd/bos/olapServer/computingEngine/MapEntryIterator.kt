/*
 * Adapts an iterator of map entries, keyed by dimension keys with computing results as values, to
 * IComputingResultIterator by exposing the current entry's key, measure value and main-cube row
 * index.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

class MapEntryIterator(source : Iterator<Map.Entry<IDimensionKeys,ComputingResult>>) : IComputingResultIterator {
    private val source: Iterator<Map.Entry<IDimensionKeys,ComputingResult>> = source
    /**
     * Placeholder with a null key and value; the properties only make sense after next() has
     * returned true.
     */
    private var _current : Map.Entry<IDimensionKeys,ComputingResult> = java.util.AbstractMap.SimpleEntry<IDimensionKeys,ComputingResult>(null,null)

    override val mainCubeRowIndex: Long get() {
        return _current.value.targetKeyIndexAtMainCube
    }

    override val targetValue: Any? get() {
        return _current.value.measureValue
    }

    override val targetKey: IDimensionKeys get() {
        return _current.key
    }

    override fun next(): Boolean {
        val moveNext = this.source.hasNext()
        if (moveNext)
            this._current = this.source.next()
        return moveNext
    }
}
