/*
 * Copies the current value of each select field into a key array, in cube dimension order.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.selects.IDimensionSelectField

/**
 * 用于获取当前数据行的行键
 */
class RowKeyReader(
    val cube: Cube,
    /**
     * 外部遍历的源
     */
    private val fields: Array<IDimensionSelectField>
) {
    /**
     * Each field must have the same name as the cube dimension at its position, so position i of a
     * filled key always means dimension i.
     */
    init {
        val l = fields.size
        for (i in 0 until l) {
            require(fields[i].name == cube.dimensions[i].name)
        }
    }

    fun fill(keys: IntArray) {
        // The caller's array must hold exactly one slot per field.
        require(keys.size == fields.size)
        val l = keys.size
        for (i in 0 until l) {
            keys[i] = fields[i].current
        }
    }
}
