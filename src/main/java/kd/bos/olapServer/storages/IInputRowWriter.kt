/*
 * Declares a closeable row writer that adds or updates rows either by keys or by row index,
 * globally or within a given partition. It can be forced, and it reports its write-lock time and
 * transaction id.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.IMeasureValues

interface IInputRowWriter : Closeable {
    val strategy: IAddOrUpdateStrategy<IMeasureValues>?
    fun addOrUpdate(row: IInputRow): Boolean = addOrUpdate(row.keys, row.values)
    /**
     * The IInputRow overload forwards here, splitting the row into its keys and values.
     */
    fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean
    fun add(key: IDimensionKeys, values: IMeasureValues)
    fun update(rowIndex: Long, values: IMeasureValues)

    /**
     * Partition variants address rows by an Int index inside partionId, unlike the global update,
     * which takes a Long row index.
     */
    fun add(partionId: Int, key: IDimensionKeys, values: IMeasureValues)
    fun update(partionId: Int, rowIndex: Int, values: IMeasureValues)

    fun force()

    val writeLockTime: Long
    val transactionId: Long
}
