/*
 * Writes an int count followed by each int from the iterator, which is the layout
 * IntArrayInputStream reads.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.DataOutputStream
import java.io.OutputStream

class IntArrayOutputStream(val source: IntIterator, sourceSize:Int) : IBoxedOutputStream {

    override val dataTypeFlag:Short
        get() = 2
    /**
     * Excludes the 4-byte count, so 3 ints give 12 here but 16 bytes are written.
     */
    override val minCapacity:Int = sourceSize * 4

    constructor(source: IntArray) : this(source.iterator(), source.size)

    override fun write(stream: OutputStream) {
        DataOutputStream(stream).let {
            it.writeInt(minCapacity / 4)
            while (source.hasNext()) {
                val n = source.nextInt()
                it.writeInt(n)
            }
            it.flush()
        }
    }
}
