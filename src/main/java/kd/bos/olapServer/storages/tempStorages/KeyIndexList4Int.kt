/*
 * Presents an int list as a long key-index list, storing each value plus one and subtracting one
 * on read, so -1 is stored as 0.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.collections.IMutableCanSetListLong

class KeyIndexList4Int(private val realList: IMutableCanSetListInt): IMutableCanSetListLong,IDataContainer{
    override fun add(value: Long): Int {
        // The value must fit in an int and stay below Int.MAX_VALUE, because adding one to
        // Int.MAX_VALUE would overflow; otherwise require throws IllegalArgumentException.
        require(Int.MIN_VALUE<=value && value<Int.MAX_VALUE)
        return realList.add(value.toInt()+1)
    }

    override fun set(index: Int, value: Long) {
        require(Int.MIN_VALUE<=value && value<Int.MAX_VALUE)
        realList.set(index,value.toInt()+1)
    }

    override fun get(index: Int): Long {
        // The stored int is widened to long before one is subtracted.
        return realList.get(index)-1L
    }

    override val count: Int
        get() = realList.count

    /**
     * Passes through only when the int list supports it.
     */
    override fun force() {
        (realList as? IDataContainer)?.force()
    }

    override fun close() {
        (realList as? Closeable)?.close()
    }
}
