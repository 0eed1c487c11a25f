/*
 * Mutable bitmap of row values whose updates must arrive in non-decreasing row order.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IImmutableBitmap

interface IMinMutableBitmap : IImmutableBitmap {

    /**
     *
     * 更新指定物理行号的数据；
     * 后续更新的行号不能小于先前更新的行号；new index >= maxIndex(updated)
     */
    fun update(index: Int, value: Long)
}
