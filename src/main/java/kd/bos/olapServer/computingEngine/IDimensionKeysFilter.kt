/*
 * Defines a predicate over dimension keys, plus negation, conjunction and disjunction builders
 * that fold the always-true and always-false constants instead of wrapping them. By default clone
 * returns the same instance.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

interface IDimensionKeysFilter {
    fun match(key: IDimensionKeys): Boolean

    /**
     * A copy that can match on another thread; a filter that keeps no state while matching is
     * its own copy.
     */
    fun clone(): IDimensionKeysFilter = this
}

/**
 * Negating a constant returns the opposite constant, so no wrapper is built for it.
 */
fun IDimensionKeysFilter.not(): IDimensionKeysFilter {
    return when (this) {
        is AlwaysTrueDimensionKeysFilter -> AlwaysFalseDimensionKeysFilter
        is AlwaysFalseDimensionKeysFilter -> AlwaysTrueDimensionKeysFilter
        else -> NotDimensionKeysFilter(this)
    }
}

infix fun IDimensionKeysFilter.and(y: IDimensionKeysFilter?): IDimensionKeysFilter {
    if (this === AlwaysFalseDimensionKeysFilter ||
            y === AlwaysFalseDimensionKeysFilter) {
        return AlwaysFalseDimensionKeysFilter
    }
    // A null right side counts as always-true, so true and null yields the always-true constant.
    if (this === AlwaysTrueDimensionKeysFilter) return y ?: AlwaysTrueDimensionKeysFilter
    if (y == null || y === AlwaysTrueDimensionKeysFilter) {
        return this
    }
    return AndDimensionKeysFilter2(this, y)
}

infix fun IDimensionKeysFilter.or(y: IDimensionKeysFilter): IDimensionKeysFilter {
    // Only always-true folds here; an always-false side is still wrapped.
    if (this is AlwaysTrueDimensionKeysFilter ||
            y is AlwaysTrueDimensionKeysFilter) {
        return AlwaysTrueDimensionKeysFilter
    }
    return OrDimensionKeysFilter2(this, y)
}
