/*
 * Read side of a byte heap: get fills a buffer and returns a length, or returns the negated
 * position of the next block when a value spans several blocks.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.ByteArrayOutputStream

interface IImmutableHeapByte {

    fun get(position: Int, buffer: ByteArray): Int

    /**
     * Follows a chain started by a negative get. For example, two full 254-byte blocks followed by
     * a 10-byte block yield 518 bytes.
     */
    fun getMoreBytes(nextPosition: Int, buffer: ByteArray): ByteArray {
        require(nextPosition < 0)
        ByteArrayOutputStream().use {
            var next = -nextPosition
            it.write(buffer, 0, 254)
            while (next > 0) {
                val len = get(next, buffer)
                if (len < 0) {
                    next = -len
                    it.write(buffer, 0, 254)
                }
                else {
                    next = 0
                    it.write(buffer, 0, len)
                }
            }
            return it.toByteArray()
        }
    }
}
