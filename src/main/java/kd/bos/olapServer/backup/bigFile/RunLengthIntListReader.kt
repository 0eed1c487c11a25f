/*
 * Decodes non-negative ints stored as run-length blocks, returning one value per read call and -1
 * at end of stream. Bytes come through a 1024-byte buffer. count, value and isDisperse track the
 * current block: a repeat block returns the same value count more times, a disperse block decodes
 * count more varints, and readCore starts the next block.
 */
package kd.bos.olapServer.backup.bigFile

import java.io.Closeable
import java.io.InputStream

import kd.bos.olapServer.common.toIntNoNegative

internal class RunLengthIntListReader(val stream: InputStream) : Closeable {
    private var count = 0L
    private var value = -1
    private var isDisperse = false

    private val byteArray = ByteArray(1024)
    private var loadCount = byteArray.size
    private var byteArrayIndex = byteArray.size

    /**
     * Both indexes start at the buffer size so that the first call loads the buffer; returns the
     * index of the next byte, or -1 once the stream is exhausted.
     */
    private fun loadByteArray(): Int {
        if (byteArrayIndex >= loadCount) {
            loadCount = stream.read(byteArray)
            if (loadCount == -1)
                return -1
            byteArrayIndex = 0
        }
        return byteArrayIndex++
    }

    /**
     * Little-endian base-128: each byte adds its low 7 bits and a set high bit means another byte
     * follows; more than 5 bytes fails require.
     */
    private fun read7BitInt(): Int {
        var bit = 0
        var shift = 0
        var c: Int
        do {
            require(shift < 5 * 7)
            c = byteArray[loadByteArray()].toIntNoNegative()
            bit = bit.or((c and 127).shl(shift))
            shift += 7
        } while (c and 128 != 0)
        return bit
    }

    fun read(): Int {
        // value stays -1 until the first block has been read.
        if (value == -1)
            return readCore()

        if (isDisperse) {
            return if (count > 0) {
                --count
                read7BitInt()
            } else {
                readCore()
            }
        } else {
            return if (count > 0) {
                --count
                value
            } else {
                readCore()
            }
        }
    }

    private fun readCore(): Int {
        val index = loadByteArray()
        if (index == -1)
            return -1

        // 最高位为 1 表示连续块，否则为离散块（该字节即数据个数）
        val first = byteArray[index].toInt()
        // Example: 0x83 0x05 is a repeat block of count 3 yielding 5, 5, 5; 0x02 0x07 0x09 is a
        // disperse block yielding 7 and 9.
        if (first and 128 == 128) {
            isDisperse = false
            count = (first and 63).toLong()
            // Bit 64 means further 7-bit count groups follow, placed above the low 6 bits.
            if (first and 64 == 64) {
                var br = byteArray[loadByteArray()].toInt()
                var shift = 6
                while (br and 128 == 128) {
                    count = count.or(br.and(127).toLong().shl(shift))
                    shift += 7
                    br = byteArray[loadByteArray()].toInt()
                }
                count = count.or(br.and(127).toLong().shl(shift))
            }
            // One of the counted values is returned by this call.
            --count
            value = read7BitInt()
            return value
        }

        isDisperse = true
        count = (first - 1).toLong()
        value = read7BitInt()
        return value
    }

    override fun close() {
        stream.close();
    }
}
