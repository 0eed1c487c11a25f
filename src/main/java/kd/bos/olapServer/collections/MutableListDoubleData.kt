/*
 * Mirrors every append into two lists while reading only from the first. Flushing and closing
 * reach both lists, and equality tests defer to the first list when it supports them.
 */
package kd.bos.olapServer.collections

import java.io.Closeable

internal class MutableListDoubleData<E>(
        private val first: IMutableList<E>,
        private val second: IMutableList<E>
) : IMutableList<E>, IDataContainer, IListEqualEx<E> {
    private val equalEx = first as? IListEqualEx<E>

    override fun get(index: Int): E {
        return first[index]
    }

    override val count: Int
        get() = first.count

    override fun add(value: E): Int {
        val a = first.add(value)
        val b = second.add(value)
        // Both lists must assign the same position, or the copies would diverge.
        require(a == b)
        return a
    }

    override fun isValueAtIndex(index: Int, value: E): Boolean {
        return if (equalEx != null)
            equalEx.isValueAtIndex(index, value)
        else
            this[index]?.equals(value) ?: false
    }

    override fun force() {
        (first as? IDataContainer)?.force()
        (second as? IDataContainer)?.force()
    }

    override fun close() {
        (first as? Closeable)?.close()
        (second as? Closeable)?.close()
    }

    override fun toString(): String {
        return first.toString()
    }
}
