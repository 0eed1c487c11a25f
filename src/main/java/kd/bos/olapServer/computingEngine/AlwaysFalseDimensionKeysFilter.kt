package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Filter that rejects every key.
 */
object AlwaysFalseDimensionKeysFilter : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean {
        return false
    }
}
