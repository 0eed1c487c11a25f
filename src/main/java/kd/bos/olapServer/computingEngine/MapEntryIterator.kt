package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

class MapEntryIterator(source : Iterator<Map.Entry<IDimensionKeys,ComputingResult>>) : IComputingResultIterator {
    private val source: Iterator<Map.Entry<IDimensionKeys,ComputingResult>> = source
    /**
     * Placeholder entry until next() succeeds; reading the value before then throws
     * NullPointerException.
     */
    private var _current : Map.Entry<IDimensionKeys,ComputingResult> = java.util.AbstractMap.SimpleEntry(null,null)

    override fun getMainCubeRowIndex(): Long {
        return _current.value.targetKeyIndexAtMainCube
    }

    override fun getTargetValue(): Any? {
        return _current.value.measureValue
    }

    override fun getTargetKey(): IDimensionKeys {
        return _current.key
    }

    /**
     * Returns false at the end without changing the current entry.
     */
    override fun next(): Boolean {
        val moveNext = this.source.hasNext()
        if (moveNext)
            this._current = this.source.next()
        return moveNext
    }
}
