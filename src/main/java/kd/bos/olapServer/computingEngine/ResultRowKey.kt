/*
 * Reads the current member position of each select field into a reusable key array, one slot per
 * cube dimension.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.selects.IDimensionSelectField

class ResultRowKey(cube: Cube, private val fields: Array<IDimensionSelectField>) : DimensionKeysBase(cube) {

    private val keys : IntArray

    init {
        keys = IntArray(cube.dimensions.count){ -1 }
        // Each field must carry the same name as the cube dimension at the same index, so fields
        // must be in dimension order.
        require(keys.indices.all{i -> fields[i].name == cube.dimensions[i].name} )
    }

    override val count: Int
        get() = keys.size

    override fun get(dimensionIndex: Int): Int {
        return keys[dimensionIndex]
    }

    /**
     * Overwrites all slots from the fields' `current` values; until the first call, every slot
     * holds -1.
     */
    fun fill(){
        for (i in keys.indices){
            keys[i] = fields[i].current
        }
    }
}
