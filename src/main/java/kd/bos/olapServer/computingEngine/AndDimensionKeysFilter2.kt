package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Matches only when both filters match; y is skipped when x fails.
 */
internal class AndDimensionKeysFilter2(val x: IDimensionKeysFilter, val y: IDimensionKeysFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return x.match(key) && y.match(key)
    }
}
