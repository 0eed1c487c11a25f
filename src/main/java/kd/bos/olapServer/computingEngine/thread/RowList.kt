/*
 * Holds rows as three parallel lists (dimension keys, measure value and a long key index) kept
 * aligned by position, so the same index in each list describes one row. The getters read by that
 * shared index, add appends to all three together, and close releases whichever lists are also
 * data containers.
 */
package kd.bos.olapServer.computingEngine.thread

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.IMutableListLong
import kd.bos.olapServer.dataEntities.IDimensionKeys

class RowList(
        private val keysList: IMutableList<IDimensionKeys>,
        private val valuesList: IMutableCanSetList<Any?>,
        private val keyIndexList: IMutableListLong) : Closeable {
    fun getCount(): Int {
        return keysList.count
    }

    fun getDimensionKeys(index: Int): IDimensionKeys {
        return keysList[index]
    }

    fun getMeasureValues(index: Int): Any? {
        return valuesList[index]
    }

    fun getKeyIndex(index: Int): Long {
        return keyIndexList[index]
    }

    fun add(keys: IDimensionKeys, value: Any?, keyIndex: Long): Int {
        val result = keysList.add(keys)
        // Each list returns the position it appended at; the checks require all three to report
        // the same position, so a mismatch throws IllegalArgumentException after the keys entry is
        // already appended.
        require(valuesList.add(value) == result)
        require(keyIndexList.add(keyIndex) == result)
        return result
    }

    /**
     * Only lists that also implement IDataContainer hold something to close; the as? cast skips
     * the rest.
     */
    override fun close() {
        (keysList as? IDataContainer)?.close()
        (valuesList as? IDataContainer)?.close()
        (keyIndexList as? IDataContainer)?.close()
    }
}
