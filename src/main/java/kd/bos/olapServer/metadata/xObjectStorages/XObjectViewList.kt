/*
 * Presents an XObjectList as a collection of typed views. Reads turn each underlying XObject into
 * a view through viewCreator. Writes pass the view's x object down, so dirty tracking and lazy
 * loading stay in XObjectList. containsAll, removeAll and retainAll throw NotSupportedException.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import kd.bos.olapServer.common.NotSupportedException

open class XObjectViewList<V : IXObjectView>(
        protected val items: XObjectList,
        protected val viewCreator: (XObject) -> V
)  : MutableCollection<V> {

    override fun containsAll(elements: Collection<V>): Boolean = throw NotSupportedException()
    override fun contains(element: V): Boolean = items.contains(element.x)

    override val size: Int get() = items.size
    override fun isEmpty(): Boolean = items.isEmpty()

    /**
     * Calls viewCreator on every access rather than caching views.
     */
    operator fun get(index: Int): V = viewCreator(items.get(index))

    override fun add(element: V): Boolean = items.add(element.x)
    override fun addAll(elements: Collection<V>): Boolean = items.addAll(elements.map {it.x})

    override fun clear() {
        items.clear()
    }

    /**
     * Goes through XObjectList.iterator, so stored items are loaded before iteration.
     */
    override fun iterator(): MutableIterator<V> = Itr(items.iterator())

    override fun remove(element: V): Boolean = items.remove(element.x)
    override fun removeAll(elements: Collection<V>): Boolean =throw NotSupportedException()
    override fun retainAll(elements: Collection<V>): Boolean =throw NotSupportedException()

    private inner class Itr(private val source: MutableIterator<XObject>) : MutableIterator<V> {
        override fun hasNext(): Boolean = source.hasNext()
        override fun next(): V {
            val result = source.next()
            return viewCreator(result)
        }
        override fun remove() {
            return source.remove()
        }
    }

    companion object {
        /**
         * Gives callers the underlying XObjectList behind a view list.
         */
        fun __getXObjectList(viewList: XObjectViewList<out IXObjectView>) = viewList.items
    }
}
