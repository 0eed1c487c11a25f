/*
 * Defines the contract for a persistent store of int-identified objects: named root objects, named
 * fields, and per-object field values as id/value pairs. createSession wraps a storage in an
 * XObjectSession, through which lists read field values. open hands file-based storage to
 * XFileStorage.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.metadata.xObjectStorages.xFiles.XFileStorage

import kotlin.ranges.IntProgression

abstract class XObjectStorage : Closeable, IDataContainer {
    abstract fun <R> executeTransaction(action: () -> R): R

    abstract fun getAllRootObjects(): Collection<IntKeyValue<String>>
    abstract fun tryGetObjectId(name: String): Int


    @Deprecated("应该先创建对象，再调用 batchInsertRootObjects")
    abstract fun insertRootObject(name: String): Int
    /**
     * Per the deprecation note above, objects are created first and their id/name pairs are then
     * inserted here in one batch.
     */
    abstract fun batchInsertRootObjects(list: Iterable<IntKeyValue<String>>)
    abstract fun removeRootObjects(names: Iterable<String>)
    abstract fun getAllFields(): List<IntKeyValue<String>>
    abstract fun createFieldIntRange(count: Int): IntProgression
    abstract fun insertField(name: String): Int


    abstract fun removeObjects(ids: Iterable<Int>)
    abstract fun createObjectIntRange(count: Int): IntProgression
    abstract fun getFieldValues(objectId: Int): List<IntKeyValue<Any>>
    abstract fun getAllFieldValues(): Map<Int, List<IntKeyValue<Any>>>
    abstract fun insertFieldValue(objectId: Int, fieldId: Int, value: Any)
    abstract fun removeFieldValues(objectId: Int, fieldId: Int)

    abstract fun updateValue(objectId: Int, fieldId: Int, value: Any): Int

    fun createSession() = XObjectSession(this)

    companion object {
        // Lets Java callers call XObjectStorage.open directly; isReadonly defaults to false.
        @JvmStatic
        fun open(path: String, isReadonly: Boolean=false): XObjectStorage =
                XFileStorage.open(path,isReadonly)
    }
}
