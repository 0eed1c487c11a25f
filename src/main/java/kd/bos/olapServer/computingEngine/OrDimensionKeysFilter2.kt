/*
 * Matches a key if x or y matches it; y is tested only when x fails.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

internal class OrDimensionKeysFilter2(val x: IDimensionKeysFilter, val y: IDimensionKeysFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return x.match(key) || y.match(key)
    }


}
