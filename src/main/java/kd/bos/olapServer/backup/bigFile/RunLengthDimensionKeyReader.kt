/*
 * Rebuilds each key by taking the next value from one run-length reader per column.
 */
package kd.bos.olapServer.backup.bigFile

import java.io.Closeable

internal class RunLengthDimensionKeyReader(private val readers: Array<RunLengthIntListReader>) : Closeable {
    fun read(values: IntArray): Boolean {
        val len = values.size
        for (i in 0 until len) {
            values[i] = readers[i].read()
        }
        // Only column 0 marks the end, so -1 there means no more keys.
        return values[0] != -1
    }

    override fun close() {
        for (i in readers)
            i.close()
    }
}
