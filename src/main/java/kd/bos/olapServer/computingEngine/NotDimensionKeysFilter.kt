/*
 * Negates another filter: a key matches exactly when x rejects it.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

internal class NotDimensionKeysFilter(val x: IDimensionKeysFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return !x.match(key)
    }

}
