/*
 * A word-based bitmap whose last word may be only partly used; it derives the total number of bits
 * and a Boolean list view from that.
 */
package kd.bos.olapServer.collections

/**
 * 带末尾bit长度的bitmap.
 * 提供了根据位图得到布尔数组的扩展属性。
 */
interface IImmutableBitmapWithCount : IImmutableListLong,IImmutableBitmap {
    /**
     * 最后一个long的bit个数。
     * 0，整个bit数组长度为count * 64。
     * 大于0，整个bit数组长度为(count-1) *64 + bitRemCount。
     */
    val bitRemCount : Int

    /**
     * For example, count 3 with bitRemCount 5 gives 2*64+5 = 133 bits, while count 3 with
     * bitRemCount 0 gives 192 bits.
     */
    val bitCount : Int
        get() {
            return if (bitRemCount == 0) {
                count * 64
            }
            else {
                (count - 1) * 64 + bitRemCount
            }
        }

    val listBoolean : IImmutableListBoolean
        get() {
            return ImmutableListBooleanByBitmap(this, this.bitCount)
        }
}
