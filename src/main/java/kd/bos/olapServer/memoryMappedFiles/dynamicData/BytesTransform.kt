/*
 * Writes and reads base-128 integers: each byte carries 7 value bits, with the high bit set while
 * more bytes follow. Big integers are split into a low 63-bit part and a high part.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.math.BigInteger

import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.toLongNoNegative

object BytesTransform {
    private const val firstLongMark = Long.MAX_VALUE

    fun write7BitEncodedBigInteger(value: BigInteger, buffer: ByteArray, start: Int): Int {
        // Low 63 bits; secondLong is everything above them, and it must be non-negative because
        // write7BitEncodedLong requires that.
        val firstLong = value.toLong() and firstLongMark
        //带符号位的转换，第二位存储第一位的补位
        val secondLong = value.shiftRight(63).toLong()
        return if (secondLong == 0L) {
            //写入Long值，第一位无补位即可存下所有值
            write7BitEncodedLong(firstLong, buffer, start)
        } else {
            // Nine bytes all carry the continuation bit (9 × 7 = 63 bits), then the high part
            // starts at start + 9.
            write7BitEncodedAllLong(firstLong, buffer, start) + write7BitEncodedLong(secondLong, buffer, start + 9)
        }
    }

    private fun write7BitEncodedAllLong(value: Long, buffer: ByteArray, start: Int): Int {
        require(value >= 0)//只处理正数，补码负数不处理，也可以

        var v = value
        val end = start + 9
        for (i in start until end) {
            buffer[i] = (v or 0x80).toByte()
            v = v shr 7
        }
        return 9
    }

    fun write7BitEncodedLong(value: Long, buffer: ByteArray, start: Int): Int {
        require(value >= 0)//只处理正数，补码负数不处理，也可以

        var v = value
        var index = start
        while (v >= 0x80) {
            // Example: 300 writes 0xAC (low bits 44 plus the continuation bit) then 0x02, and the
            // function returns 2.
            buffer[index] = (v or 0x80).toByte()
            index++
            v = v shr 7
        }
        buffer[index] = v.toByte()
        return index - start + 1
    }

    /**
     * 从源数组读取7BitEncoded之后，数组读取基于字节索引不再改变
     */
    fun Read7BitEncodedLong(buffer: ByteArray, start: Int): Long {
        var count: Long = 0
        var shift = 0
        var b: Long
        var index = start
        do {
            // After nine continuation bytes, 63 bits have been read and the loop returns through
            // setTrue(63) without reading further, matching the fixed nine-byte form written for
            // large values.
            if (shift == 63) { // 7bit为一单位，第9个单位第一位表示符号位 如果超过第9个单位，强制符号位必然为 1
                return count.setTrue(63)
            }
            b = buffer[index].toLongNoNegative()
            index++
            count = count or (b and 0x7F shl shift)
            shift += 7
        } while (b and 0x80 != 0L)
        return count
    }

}
