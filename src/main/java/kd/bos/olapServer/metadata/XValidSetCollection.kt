/*
 * A read-only view of valid sets backed by an array: indexing, count and iteration all go to the
 * array passed in, without copying it.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.collections.objectModel.IImmutableCollection

class XValidSetCollection(items:Array<XValidSet>) : IImmutableCollection<XValidSet> {
    private val _items = items

    override operator fun get(index: Int): XValidSet {
        return _items[index]
    }

    override val count: Int
        get() = _items.size

    override fun iterator(): Iterator<XValidSet> {
        return _items.iterator()
    }
}
