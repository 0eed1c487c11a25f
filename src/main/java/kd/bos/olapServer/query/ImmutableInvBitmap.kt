/*
 * Lazy bitwise complement of another bitmap, inverting each 64-bit word as it is read.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap

class ImmutableInvBitmap(private val bitMap: IImmutableBitmap) : IImmutableBitmap {
    override fun get(index: Int): Long {
        return bitMap[index].inv()
    }

}
