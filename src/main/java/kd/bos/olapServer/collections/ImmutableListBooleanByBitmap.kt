/*
 * Exposes bitCount booleans read from the 64-bit words of a bitmap.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.getBit

class ImmutableListBooleanByBitmap(
        private val bitmap: IImmutableBitmap,
        private val bitCount: Int)
    : IImmutableListBoolean {

    override val count get() = bitCount

    private var _lastGetLongIndex = -1
    private var _lastGetLongValue = 0L

    override fun get(index: Int): Boolean {
        require(0 <= index && index < bitCount)

        // Bit 130, for example, is word 2, bit 2. The last word read is cached, so sequential
        // reads fetch from the bitmap once per 64 bits.
        val longIndex = index shr 6
        val longValue = if (longIndex == _lastGetLongIndex)
            _lastGetLongValue
        else {
            val longValue = bitmap[longIndex]
            _lastGetLongIndex = longIndex
            _lastGetLongValue = longValue
            longValue
        }
        return longValue.getBit(index % 64)
    }
}
