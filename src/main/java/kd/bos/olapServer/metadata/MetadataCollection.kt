/*
 * Defines an indexed, name-addressable collection of metadata items whose iteration is built only
 * on count and get(index), so subclasses supply just the lookups.
 */
package kd.bos.olapServer.metadata

abstract class MetadataCollection<E> : Iterable<E> {
    abstract val count: Int
    override fun iterator(): Iterator<E> {
        return MetadataCollectionIterator(this)
    }

    abstract operator fun get(index: Int): E
    abstract fun tryGet(name: String): E?
    abstract operator fun get(name: String): E
    abstract operator fun contains(name: String): Boolean


    private class MetadataCollectionIterator<E>(private val coll: MetadataCollection<E>) :
        Iterator<E> {
        private var index = 0
        override fun hasNext(): Boolean {
            // count is read again on every call rather than captured when the iterator is created.
            return index < coll.count
        }

        override fun next(): E {
            val result: E = coll[index]
            index++
            return result
        }
    }
}
