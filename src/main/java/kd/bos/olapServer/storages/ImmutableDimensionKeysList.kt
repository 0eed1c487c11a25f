/*
 * Presents per-dimension int columns as a read-only list of dimension keys. Row i is a view that
 * reads column d at index i on demand, so no key values are copied. Rows are compared column by
 * column, using each column's own isValueAtIndex when every column supports it. Closing closes
 * each closeable column.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IListEqualEx
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

open class ImmutableDimensionKeysList<T : IImmutableListInt>(
    private val cube: Cube,
    protected val dimensions: Array<T>
) : IImmutableList<IDimensionKeys>, IListEqualEx<IDimensionKeys>, Closeable {

    /**
     * Computed once at construction. A single column without IListEqualEx makes every comparison
     * fall back to plain indexed reads.
     */
    private val isIListEqualExFlg : Boolean = dimensions.all { it is IListEqualEx<*> }
    override fun get(index: Int): IDimensionKeys {
        return SimpleDimensionKeys(index)
    }
    /**
     * Stops at the first mismatching dimension. With no dimensions it returns true.
     */
    override fun isValueAtIndex(index: Int, value: IDimensionKeys): Boolean {
        if(isIListEqualExFlg) {
            for (i in dimensions.indices) {
                val dim = dimensions[i] as IListEqualEx<Int>
                if (!dim.isValueAtIndex(index, value[i]))
                    return false
            }
        }else{
            for (i in dimensions.indices) {
                if(dimensions[i][index] != value[i])
                    return false
            }
        }
        return true
    }

    /**
     * Takes the first column's count as the row count. No columns means zero rows.
     */
    override val count: Int
        get() = if (dimensions.isNotEmpty()) dimensions[0].count else 0

    override fun close() {
        for (list in dimensions) {
            if (list is Closeable) list.close()
        }
    }

    private inner class SimpleDimensionKeys(private val index: Int) : DimensionKeysBase(cube) {
        override fun get(dimensionIndex: Int): Int {
            return dimensions[dimensionIndex][index]
        }

        /**
         * Checks count first so that keys with a different number of dimensions never match, then
         * compares the values at this row.
         */
        override fun equals(other:IDimensionKeys):Boolean{
            return other.count == count
                    && this@ImmutableDimensionKeysList.isValueAtIndex(index, other)
        }
    }
}
