/*
 * Bitwise OR of several immutable bitmaps, computed lazily one 64-bit word per read.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap

class ImmutableOrBitmap constructor(private val members: Array<IImmutableBitmap>) : IImmutableBitmap {

    init {
        // Needs two or more members; get reads members[0] unconditionally.
        require(members.size > 1)
    }

    override fun get(index: Int): Long {
        var value = members[0][index]
        val length = members.size
        var i = 1
        while (i < length) {
            // A word of all ones (-1) cannot gain more bits, so the loop stops early.
            if (value == -0x1L) {
                break
            }
            value = value or members[i][index]
            i++
        }
        return value
    }
}
