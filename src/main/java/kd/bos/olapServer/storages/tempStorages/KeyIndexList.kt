/*
 * Presents a long list as a key-index list, adding one on write and subtracting one on read, so
 * callers get back exactly what they stored.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListLong

// Values are stored shifted by one, so -1 is kept as 0 in the underlying list.
class KeyIndexList(private val realList:IMutableCanSetListLong): IMutableCanSetListLong ,IDataContainer{


    /**
     * Returns the position from the wrapped list; add(-1) stores 0, and get then returns -1.
     */
    override fun add(value: Long): Int {
        return realList.add(value+1L)
    }

    override fun get(index: Int): Long {
        return realList.get(index)-1L
    }

    override fun set(index: Int, value: Long) {
        val v2=value+1L
        realList.set(index,v2)
    }

    override val count: Int
        get() = realList.count

    /**
     * force and close pass through only when the wrapped list supports them.
     */
    override fun force() {
        (realList as? IDataContainer)?.force()
    }

    override fun close() {
        (realList as? Closeable)?.close()
    }
}
