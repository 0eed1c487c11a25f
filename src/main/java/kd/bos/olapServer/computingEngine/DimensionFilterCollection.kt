/*
 * Holds at most one DimensionFilter per cube dimension, in an array indexed by dimension position,
 * where null means the dimension is unfiltered and size counts the non-null slots. One from
 * factory builds the collection from named filter items, merging the values of a repeated
 * dimension and freezing each filter afterwards. The other wraps a prepared array. Iteration skips
 * null slots through Itr, and a lookup by dimension reads the slot directly.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.query.models.DimensionFilter

class DimensionFilterCollection private constructor(val dimensions: DimensionCollection, private val itemsByDimIndex: Array<DimensionFilter?>, override val size: Int) : Collection<DimensionFilter>, IDimensionFilterCollection {

    /**
     * Zero slots and size 0, so the throwing array initializer never runs and every lookup returns
     * null.
     */
    constructor() : this(DimensionCollection(Array(0) { throw IllegalArgumentException() }, ""), Array(0) { null }, 0)

    init {
        // Size can never exceed the slot count, which keeps the count consistent with the non-null
        // slots supplied by the factories.
        require(size in 0..itemsByDimIndex.size)
    }

    /**
     * Returns true as soon as any present filter has an empty member set; a collection with no
     * filters is never an empty scope.
     */
    override fun isEmptyScope(): Boolean {
            if (size > 0) {
                for (filter in itemsByDimIndex) {
                    if (filter != null && filter.members.isEmpty()) {
                        return true
                    }
                }
            }
            return false
        }

    override fun isEmpty(): Boolean {
        return size == 0
    }

    override fun iterator(): Iterator<DimensionFilter> {
        return Itr(itemsByDimIndex)
    }

    operator fun contains(dimension: Dimension): Boolean {
        return getByDimensionPosition(dimension.position) != null
    }

    override fun contains(element: DimensionFilter): Boolean {
        // Null slots never equal a non-null element, so only present filters can match.
        return itemsByDimIndex.any { item -> item == element }
    }

    override fun containsAll(elements: Collection<DimensionFilter>): Boolean {
        return itemsByDimIndex.filterNotNull().containsAll(elements)
    }

    operator fun get(dimension: Dimension): DimensionFilter? {
        return getByDimensionPosition(dimension.position)
    }

    fun getByDimensionPosition(dimensionPosition: Int): DimensionFilter? {
        // A position past the array's end yields null instead of throwing, which is what lets the
        // zero-slot instance answer every lookup.
        return if (dimensionPosition < itemsByDimIndex.size) itemsByDimIndex[dimensionPosition] else null
    }

    val dimensionNames: Iterable<String>
        get() = map { it.dimension.name }

    companion object {

        fun from(dims: DimensionCollection, filters: List<DimensionFilterItem>): DimensionFilterCollection {
            val items: Array<DimensionFilter?> = arrayOfNulls(dims.count)
            var size = 0
            for (filter in filters) {
                val dim = dims[filter.name]
                val members = dim.members
                // The first item for a dimension creates its filter and counts it; later items
                // with the same name add to that filter. For example, items for A, B, A give size
                // 2.
                val item: DimensionFilter = items[dim.position] ?: run {
                    items[dim.position] = DimensionFilter(dim)
                    ++size
                    items[dim.position]!!
                }
                for (m in filter.values) {
                    item.members.add(members[m])
                }
            }
            // Freezing waits until all items are merged, because a later item can still add
            // members to a filter created earlier.
            for (it in items) {
                it?.freeze()
            }
            return DimensionFilterCollection(dims, items, size)
        }

        fun from(dimensions: DimensionCollection, filterArray: Array<DimensionFilter?>): DimensionFilterCollection {
            // The array is held as passed, and size is the number of non-null entries in it.
            return DimensionFilterCollection(dimensions, filterArray, filterArray.count { it != null })
        }
    }

    /**
     * After each hasNext, the cursor rests on the next non-null slot, or at the array's end when
     * none is left.
     */
    private class Itr(private val items: Array<DimensionFilter?>) : Iterator<DimensionFilter> {

        private var cursor = 0

        init {
            // Parks the cursor on the first non-null slot, so that next works even when hasNext
            // was never called.
            hasNext()
        }

        override fun hasNext(): Boolean {
            var i: Int = cursor
            val size = items.size
            while (i < size) {
                if (items[i] != null) {
                    cursor = i
                    return true
                }
                ++i
            }
            cursor = i
            return false
        }

        override fun next(): DimensionFilter {
            if (cursor >= items.size) throw NoSuchElementException()
            return items[cursor++]!!
        }
    }
}
