package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Matches exactly the keys the wrapped filter rejects.
 */
class NotStoredFilter(private val filter: IDimensionKeysFilter) : IDimensionKeysFilter {

    override fun match(key: IDimensionKeys): Boolean {
        return !filter.match(key)
    }
    /**
     * The always-true and always-false filters come back as their opposite rather than wrapped, and any
     * filter type not listed here throws.
     */
    override fun clone() : IDimensionKeysFilter{
        return when (this.filter) {
            is AlwaysTrueDimensionKeysFilter -> AlwaysFalseDimensionKeysFilter
            is AlwaysFalseDimensionKeysFilter -> AlwaysTrueDimensionKeysFilter
            is StoredFilter -> NotStoredFilter(filter.clone())
            else -> {
                throw NotSupportedException("notStoredFilter clone error")
            }
        }
    }

}
