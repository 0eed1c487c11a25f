/*
 * Bitwise AND of several immutable bitmaps, computed lazily one 64-bit word per read.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap

class ImmutableAndBitmap constructor(private val members: Array<IImmutableBitmap>) : IImmutableBitmap {

    init {
        // Needs two or more members; get reads members[0] unconditionally.
        require(members.size > 1)
    }

    override fun get(index: Int): Long {
        var value = members[0][index]
        val length = members.size
        var i = 1
        while (i < length) {
            // Once the word is zero no later member can set a bit, so the remaining members are
            // not read.
            if (value == 0L) {
                break
            }
            value = value and members[i][index]
            i++
        }
        return value
    }

}
