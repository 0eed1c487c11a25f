/*
 * Turns a bitmap of invalid rows into one of valid rows by inverting each word, keeping only the
 * first rowCount bits so that words past the end read as zero.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.common.bitCountToLongCount

class ImmutableValidDataBitmap(private val rowCount: Int, private val invalidBitmap: IImmutableBitmap) : IImmutableBitmap {
    private val remBitCount: Int
    private val lastLongIndex: Int

    init {
        require(rowCount >= 0)
        remBitCount = rowCount % 64
        lastLongIndex = bitCountToLongCount(rowCount) - 1
    }

    override fun get(index: Int): Long {
        // With no rows every word is zero.
        return if (rowCount == 0) {
            0
        } else if (index < lastLongIndex) {
            invalidBitmap[index].inv()
        } else if (index == lastLongIndex) {
            // Example: rowCount 70 gives remBitCount 6 and mask 0x3F, keeping bits 0 to 5 of the
            // last word; with rowCount a multiple of 64 the whole word is kept.
            val maskLong: Long = if (remBitCount == 0) -0x1L else (1L shl remBitCount) - 1
            maskLong and invalidBitmap[index].inv()
        } else {
            0
        }
    }

}
