/*
 * Lets a typed list hold null entries by pairing it with a parallel boolean list in which true
 * marks a null entry; the typed list then keeps the default value at that index. add appends to
 * both lists and checks that they return the same index, while get reads the flag before the
 * value. force, close and clone are passed on to both inner lists when they support those
 * operations.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableCanSetListBoolean
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.tools.Res

open class MutableListWithNull<E>(
        protected val list: IMutableCanSetList<E>,
        protected val flagsList: IMutableCanSetListBoolean,
        protected val defaultValue: E) : IMutableCanSetList<Any?>, IDataContainer, ICloneable<MutableListWithNull<E>> {

    init {
        // Both lists must start the same length, because one index addresses the entry in each.
        require(list.count == flagsList.count)
    }

    override fun add(value: Any?): Int {
        var index: Int
        var flagIndex: Int
        // On add, undefined is stored as null, whereas set treats undefined as leaving the entry
        // unchanged.
        if (value == undefined || value == null) {
            flagIndex = flagsList.add(true)
            index = list.add(defaultValue)
        } else {
            val value2 = convert(value) ?: throw Res.getRuntimeException(Res.MutableListWithNullException_1)
            flagIndex = flagsList.add(false)
            index = list.add(value2)
        }

        // A mismatch means the two lists have drifted apart and no longer describe the same
        // entries.
        if (flagIndex != index) {
            throw IllegalArgumentException("flagIndex = $flagIndex,index = $index")
        }
        return index

    }

    /**
     * The default is an unchecked cast; subclasses can override it, and a null result makes add
     * and set throw.
     */
    protected open fun convert(value: Any): E? {
        return value as E
    }

    override operator fun set(index: Int, value: Any?) {
        if (value == null)
            // Only the flag changes, so the old value stays in the typed list but get hides it.
            flagsList.set(index, true)
        else if (value == undefined)
            return
        else {
            val value2 = convert(value) ?: throw Res.getRuntimeException(Res.MutableListWithNullException_1)
            flagsList.set(index, false)
            list.set(index, value2)
        }
    }

    override operator fun get(index: Int): E? {
        return if (flagsList[index]) null else list[index]
    }

    override val count: Int
        get() = list.count

    override fun force() {
        (list as? IDataContainer)?.force()
        (flagsList as? IDataContainer)?.force()
    }

    override fun close() {
        (list as? Closeable)?.close()
        (flagsList as? Closeable)?.close()
    }

    override fun clone(): MutableListWithNull<E> {
        // Cloning needs both inner lists to be cloneable, and each clone to return a list of the
        // matching type; otherwise it throws NotSupportedException.
        val list = list as? ICloneable<*> ?: throw NotSupportedException("$list not support ICloneable.")
        val clonedList = list.clone() as? IMutableCanSetList<E> ?: throw NotSupportedException("$list clone() not override.")
        val flagsList = flagsList as? ICloneable<*> ?: throw NotSupportedException("$flagsList not support ICloneable.")
        val clonedflagsList = flagsList.clone() as? IMutableCanSetListBoolean ?: throw NotSupportedException("$flagsList clone() not override.")
        return MutableListWithNull(clonedList, clonedflagsList, defaultValue)
    }
}
