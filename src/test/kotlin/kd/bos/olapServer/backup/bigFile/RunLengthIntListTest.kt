/*
 * Writes a mixed list of integers through RunLengthIntListWriter and reads it back with
 * RunLengthIntListReader, checking that long runs, dispersed blocks, repeats and extreme values
 * return unchanged and in order.
 */
package kd.bos.olapServer.backup.bigFile

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class RunLengthIntListTest {
    @Test
    fun runsAndDispersedBlocksReadBackInOrder() {
        // a long run (count past the 6-bit header), a dispersed block past 127 items, a pair, big values
        val values = List(200) { 7 } + List(300) { it * 1000 } + listOf(5, 5, 300, Int.MAX_VALUE, 0)
        val bytes = ByteArrayOutputStream()
        RunLengthIntListWriter(bytes).use { writer ->
            values.forEach { writer.write(it) }
            writer.flush()
        }
        val read = mutableListOf<Int>()
        RunLengthIntListReader(ByteArrayInputStream(bytes.toByteArray())).use { reader ->
            while (true) {
                val v = reader.read()
                // The reader returns -1 at end of stream, so every test value stays non-negative,
                // from 0 up to Int.MAX_VALUE.
                if (v == -1) break
                read.add(v)
            }
        }
        assertEquals(values, read)
    }
}
