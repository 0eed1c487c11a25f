/*
 * Stores dimension keys column-wise, one int list per dimension, and appends a key by adding each
 * component to its own list. The lists must stay aligned, so every list reports the same row
 * index. force flushes each list that is a data container.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

class DimensionKeysList(
    cube: Cube,
    dimensions: Array<IMutableListInt>
)
    : ImmutableDimensionKeysList<IMutableListInt>(cube, dimensions), IMutableList<IDimensionKeys>, IDataContainer {

    override fun add(value: IDimensionKeys): Int {
        var index = -1
        for (i in dimensions.indices){
            val subIndex = this.dimensions[i].add(value[i])
            require(subIndex >= 0)
            if (index < 0){
                index = subIndex
            }
            else {
                // Each per-dimension list must return the same row index. For example, if
                // dimension 0 returns 7 and dimension 1 returns 8, require throws. With no
                // dimensions, add returns -1.
                require(index == subIndex)
            }
        }
        return index
    }

    override fun force() {
        for (list in dimensions){
            if (list is IDataContainer) list.force()
        }
    }
}
