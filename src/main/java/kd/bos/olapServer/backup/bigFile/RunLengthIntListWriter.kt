/*
 * Encodes non-negative ints as the run-length blocks RunLengthIntListReader decodes. A run of one
 * value becomes a repeat block with the count and the value, and other values gather as varints in
 * writeCache into disperse blocks of at most 127. write keeps the last value in preValue and the
 * block size in count, switching modes as runs start and end. flush must be called to emit the
 * pending block, since close only closes the stream.
 */
package kd.bos.olapServer.backup.bigFile

import java.io.Closeable
import java.io.OutputStream

internal class RunLengthIntListWriter(val stream: OutputStream) : Closeable {
    private var count = 0L
    private var preValue = -1
    private var preValueByteSize = 0
    private var isDisperse = false
    private val writeCache = ByteArray(1024)
    private var cacheIndex = 0

    /**
     * Returns the byte length so that a cached disperse value can be taken back out later.
     */
    private fun write7BitInt(value: Int): Int {
        require(value >= 0)
        var v = value
        val c = cacheIndex
        while (v >= 128) {
            writeCache[cacheIndex++] = (v or 128).toByte()
            v = v shr 7
        }
        writeCache[cacheIndex++] = v.toByte()
        return cacheIndex - c
    }

    private fun writeContinuousData() {
        cacheIndex = 0
        // Counts up to 63 fit in the flag byte; e.g. count 200 becomes 0xC8 (low 6 bits 8 plus
        // both flags) and then 3 (200 shr 6).
        if (count <= 63L) {
            writeCache[cacheIndex++] = (count.toInt() or 128).toByte()
        } else {
            // 0x40 位表示个数在后续字节中继续
            writeCache[cacheIndex++] = (count.toInt() or 192).toByte()
            var cv = count shr 6
            while (cv >= 128) {
                writeCache[cacheIndex++] = (cv or 128L).toInt().toByte()
                cv = cv shr 7
            }
            writeCache[cacheIndex++] = cv.toInt().toByte()
        }
        write7BitInt(preValue)
        stream.write(writeCache, 0, cacheIndex)
        count = 0
        cacheIndex = 0
    }

    private fun writeDisperseData() {
        require(count <= 127) { "一个离散数据块最多只能表示127个数据" }
        // The count byte goes in the cache's last slot, which values never reach: 127 varints of
        // at most 5 bytes use 635 of 1024.
        writeCache[writeCache.size - 1] = count.toInt().toByte()
        stream.write(writeCache, writeCache.size - 1, 1)
        stream.write(writeCache, 0, cacheIndex)
        count = 0
        cacheIndex = 0
    }

    fun write(value: Int) {
        require(value >= 0)
        if (preValue == -1) {
            preValue = value
            count = 1
            isDisperse = false
        } else {
            if (isDisperse) {
                if (preValue == value) {
                    // A repeat ends the disperse block: the repeated value's bytes are dropped,
                    // the rest are written, and a run of 2 begins. Example: 7, 9, 9 writes 0x01
                    // 0x07 and then counts 9 twice.
                    --count
                    if (count > 0) {
                        cacheIndex -= preValueByteSize
                        writeDisperseData()
                    }
                    isDisperse = false
                    count = 2
                } else {
                    preValue = value
                    if (count >= 127) {
                        writeDisperseData()
                    }
                    preValueByteSize = write7BitInt(value)
                    ++count
                }
            } else {
                if (preValue == value) {
                    ++count
                } else {
                    // 之前是连续的，现在是离散的
                    isDisperse = true
                    // A lone previous value joins the new disperse block instead of getting a
                    // repeat block of 1.
                    if (count > 1) {
                        writeContinuousData()
                    } else {
                        write7BitInt(preValue)
                        count = 1
                    }
                    preValueByteSize = write7BitInt(value)
                    preValue = value
                    ++count
                }
            }
        }
    }

    fun flush() {
        if (count > 0) {
            if (isDisperse) {
                writeDisperseData()
            } else {
                writeContinuousData()
            }
        }
        stream.flush()
    }

    override fun close() {
        stream.close()
    }
}
