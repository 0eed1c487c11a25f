/*
 * Presents a measure's value list as a forward-only cursor. next() must return true before current
 * is read.
 */
package kd.bos.olapServer.tools

import java.io.Closeable
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.dataAdapter.IMeasureDataReader

class MeasureDataReader(private val list: IImmutableList<Any?>, override val name: String) : IMeasureDataReader {

    override val type: String
        get() = "MeasureDataReader.v1"

    override val current: Any?
        get() = list[index]

    /**
     * Starting at -1 puts the cursor before the first item.
     */
    private var index = -1

    override fun next(): Boolean {
        index++
        return index < list.count
    }

    override fun close() {
        (list as? Closeable)?.close()
    }
}
