/*
 * An appendable bitmap whose last word and partial bit count can both be rewritten.
 */
package kd.bos.olapServer.collections

interface IMutableBitmap : IImmutableBitmapWithCount {
    fun add(value: Long): Int

    fun updateLastValue(lastValue: Long)

    fun updateBitRemCount(bitRemCount: Int)
}
