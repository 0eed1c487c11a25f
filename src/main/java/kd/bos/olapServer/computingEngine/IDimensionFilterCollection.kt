/*
 * Defines `and` as the intersection of two scopes. Each side is either a
 * DimensionFilterCollection, which holds member sets per dimension, or OverrideData, which holds
 * one member position per dimension with -1 meaning unrestricted. A side whose scope is empty
 * short-circuits and is returned as the result. Otherwise the result is chosen by the runtime
 * types of both sides, and any other implementation throws. Each helper requires both sides to
 * share the same dimensions.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.query.models.DimensionFilter

interface IDimensionFilterCollection {
   fun isEmptyScope(): Boolean
}

infix fun IDimensionFilterCollection.and(other: IDimensionFilterCollection): IDimensionFilterCollection {
    // When both sides are empty scopes, the left one is returned.
    if (isEmptyScope()) return this
    if (other.isEmptyScope()) return other
    when (this) {
        is DimensionFilterCollection -> {
            return when (other) {
                is DimensionFilterCollection -> filtersAndFilters(this, other)
                is OverrideData -> filtersAndOverrideData(this, other)
                else -> throw RuntimeException()
            }
        }
        is OverrideData -> {
            return when (other) {
                is DimensionFilterCollection -> filtersAndOverrideData(other, this)
                is OverrideData -> overrideDataAndOverrideData(this, other)
                else -> throw RuntimeException()
            }
        }
        else -> throw RuntimeException()
    }
}

private fun filtersAndFilters(o1: DimensionFilterCollection, o2: DimensionFilterCollection): IDimensionFilterCollection {
    require(o1.dimensions == o2.dimensions)
    // A collection with no filters adds no restriction, so the other side is returned.
    if (o1.isEmpty()) return o2
    if (o2.isEmpty()) return o1

    val dimensions = o1.dimensions
    val filterArray = arrayOfNulls<DimensionFilter>(dimensions.count)
    for (i in 0 until o1.dimensions.count) {
        val filter1 = o1.getByDimensionPosition(i)
        val filter2 = o2.getByDimensionPosition(i)
        when {
            filter1 == null -> filterArray[i] = filter2
            filter2 == null -> filterArray[i] = filter1
            else -> {
                // Intersection of both member sets, kept on the clone of filter1; e.g. {A,B} and
                // {B,C} give {B}.
                val newFilter = filter1.cloneWithoutFrozen()
                newFilter.members.retainAll(filter2.members)
                filterArray[i] = newFilter
            }
        }
    }
    return DimensionFilterCollection.from(dimensions, filterArray)
}

private fun filtersAndOverrideData(filterCollection: DimensionFilterCollection, overrideData: OverrideData): IDimensionFilterCollection {
    require(filterCollection.dimensions == overrideData.dimensions)
    if (filterCollection.isEmpty()) return overrideData
    // Override data with no fixed positions adds no restriction.
    if (overrideData.overrideCount == 0) return filterCollection

    val filterArray = arrayOfNulls<DimensionFilter>(filterCollection.dimensions.count)
    for (i in 0 until overrideData.count) {
        val filter = filterCollection.getByDimensionPosition(i)
        if (overrideData[i] == -1) {
            // Unrestricted positions keep a clone of the filter, or null when that dimension has
            // none.
            filterArray[i] = filter?.clone()
        } else {
            val dimension = filterCollection.dimensions[i]
            // A fixed member outside the filter gives an empty filter, matching nothing. Example:
            // filter {A,B} with fixed C gives {}, and with fixed A gives {A}.
            filterArray[i] = if (filter != null && !filter.members.contains(dimension.members[overrideData[i]])) {
                DimensionFilter(dimension)
            } else {
                DimensionFilter(dimension).apply { members.add(dimension.members[overrideData[i]]) }
            }
        }
    }
    return DimensionFilterCollection.from(filterCollection.dimensions, filterArray)
}

private fun overrideDataAndOverrideData(o1: OverrideData, o2: OverrideData): IDimensionFilterCollection {
    require(o1.dimensions == o2.dimensions)
    if (o1.overrideCount == 0) return o2
    if (o2.overrideCount == 0) return o1

    // Starts from o1's positions; o2 only fills positions that o1 leaves at -1 or marks conflicts.
    val arr = IntArray(o1.count) { o1[it] }
    for (i in 0 until o1.count) {
        if (o2[i] != -1) {
            if (o1[i] == -1) {
                arr[i] = o2[i]
            } else if (o1[i] != o2[i]) {
                // -2 marks conflicting overrides on the same dimension
                arr[i] = -2
            }
        }
    }
    // Example: [3,-1,5] and [-1,4,6] give [3,4,-2] with an override count of 3, since -2 also
    // counts.
    return OverrideMultiData(o1.dimensions, arr, arr.count { it != -1 })
}
