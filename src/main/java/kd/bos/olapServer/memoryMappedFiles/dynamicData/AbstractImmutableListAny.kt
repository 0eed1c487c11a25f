/*
 * Decodes the entries of an int list into objects. Small values are packed into the int itself,
 * and longer ones are kept as bytes in a heap addressed by the int.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListInt

abstract class AbstractImmutableListAny<TListInt : IImmutableListInt, THeapByte: IImmutableHeapByte>(
        protected val listInt: TListInt,
        protected val heap: THeapByte,
        protected val encoding: IEncoding) : IImmutableList<Any?>, Closeable {
    /**
     * One context per list: get fills its shared array, so concurrent get calls on the same list
     * share that array.
     */
    protected val encodeContext = EncodeContext()

    override fun get(index: Int): Any? {
        val value = listInt[index]
        // Negative entries hold an inline code in the low 31 bits, e.g. Int.MIN_VALUE or 5 decodes
        // 5.
        return if (value < 0) {
            encoding.decode(value and Int.MAX_VALUE)
        } else if (value > 0) {
            // byteArray resets current to the default array, so the later decode of current reads
            // what heap.get wrote there.
            val len = heap.get(value, encodeContext.byteArray)
            // A negative length means the bytes did not fit the default array, and getMoreBytes
            // supplies the full array instead.
            if (len < 0) {
                val buffer = heap.getMoreBytes(len, encodeContext.current)
                encoding.decode(buffer, buffer.size)
            } else {
                encoding.decode(encodeContext.current, len)
            }
        } else {
            null
        }
    }

    override val count: Int
        get() = listInt.count

    override fun close() {
        (listInt as? Closeable)?.close()
        (heap as? Closeable)?.close()
    }
}
