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
     * The always-true and always-false filters come back unchanged rather than negated, and any
     * filter type not listed here throws.
     */
    override fun clone() : IDimensionKeysFilter{
        return when (this.filter) {
            is AlwaysTrueDimensionKeysFilter -> AlwaysTrueDimensionKeysFilter
            is AlwaysFalseDimensionKeysFilter -> AlwaysFalseDimensionKeysFilter
            is StoredFilter -> NotStoredFilter(filter.clone())
            else -> {
                throw NotSupportedException("notStoredFilter clone error")
            }
        }
    }

}
