/*
 * Holds an owner object's child XObjects for one field and records whether they came from storage
 * and whether they have changed since. Changes mark both this list and its owner dirty through
 * XObject.__markDirty. Adds made while the owner is loading, and bulk fills from stored ids, are
 * not marked dirty. Iteration and removeIf first read field values for stored items that are not
 * loaded yet, through the owner's session. This happens once per list. Companion helpers rebuild
 * the list from stored ids and stream its ids back out.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import kd.bos.olapServer.memoryMappedFiles.dynamicData.IntArrayOutputStream

class XObjectList(val owner: XObject,private val field: XField) : MutableCollection<XObject> {

    private val _items = arrayListOf<XObject>()
    private var _fromDatabase:Boolean = false
    private var _dirty = false

    override val size: Int get() = _items.size
    override fun isEmpty(): Boolean = _items.isEmpty()
    val fromDatabase:Boolean get()=_fromDatabase
    val isDirty: Boolean get()=_dirty


    /**
     * While the owner is loading, the element counts as stored content: only fromDatabase is set
     * and nothing is marked dirty.
     */
    override fun add(element: XObject): Boolean =
            if (owner.isLoading) {
                _fromDatabase = true
                _items.add(element)
            } else {
                XObject.__markDirty(owner)
                _dirty = true
                _items.add(element)
            }

    /**
     * An empty input returns false without marking anything dirty; otherwise dirty is set before
     * the add runs.
     */
    override fun addAll(elements: Collection<XObject>): Boolean {
        if (elements.isEmpty()) return false
        XObject.__markDirty(owner)
        _dirty = true
        return _items.addAll(elements)
    }

    /**
     * Clearing a list that is already empty is not a change, so nothing is marked dirty.
     */
    override fun clear() {
        if (!_items.isEmpty()) {
            _items.clear()
            XObject.__markDirty(owner)
            _dirty = true
        }
    }

    /**
     * Items are loaded before iterating; use iteratorWithoutLoad to avoid storage reads.
     */
    override fun iterator(): MutableIterator<XObject> {
        loadAllItems()
        return Itr(_items.iterator())
    }

    /**
     * Does not trigger loading, so the returned item may still be unloaded.
     */
    fun get(index: Int): XObject = _items[index]

    fun iteratorWithoutLoad(): MutableIterator<XObject> = Itr(_items.iterator())

    /**
     * Once set, later iterations skip loading, so items added afterwards are not loaded by them.
     */
    private var _itemsLoaded = false

    // Loads the field values of stored items that are not loaded yet, only once per list.
    private fun loadAllItems() {
        if (_itemsLoaded) {
            return
        } else {
            val session = owner.session
            // Without a session nothing is read, yet the list is still flagged as loaded below.
            if (session != null) {
                var needLoadObjects: HashMap<Int, XObject>? = null
                for (item in _items) {
                    // New items have nothing stored and loaded ones need no read. Keying the map
                    // by id means an id listed twice is read once.
                    if (!item.isNew && !item.isLoaded) {
                        if (needLoadObjects == null) {
                            needLoadObjects = HashMap()
                        }
                        needLoadObjects[item.id] = item
                    }
                }
                if (needLoadObjects != null && !needLoadObjects.isEmpty()) {
                    for ((id, xObj) in needLoadObjects) {
                        val values = session.storage.getFieldValues(id)
                        XObject.__loadObject(xObj, values, session)
                    }
                }
            }
        }
        _itemsLoaded = true
    }

    /**
     * Matches by identity rather than equals, and goes through removeIf so items are loaded first.
     */
    override fun remove(element: XObject): Boolean = removeIf { it === element }

    fun removeIf(predicate: (XObject) -> Boolean): Boolean {
        loadAllItems()
        val result = _items.removeIf { predicate(it) }
        if (result) {
            XObject.__markDirty(owner)
            _dirty = true
        }
        return result
    }

    /**
     * Unlike removeIf, this compares with equals and does not load items first.
     */
    override fun removeAll(elements: Collection<XObject>): Boolean {
        val result = _items.removeAll(elements)
        if (result) {
            XObject.__markDirty(owner)
            _dirty = true
        }
        return result
    }

    override fun retainAll(elements: Collection<XObject>): Boolean {
        val result = _items.retainAll(elements)
        if (result) {
            XObject.__markDirty(owner)
            _dirty = true
        }
        return result
    }

    override fun contains(element: XObject): Boolean = _items.contains(element)

    override fun containsAll(elements: Collection<XObject>): Boolean = _items.containsAll(elements)

    private inner class Itr(private val items: MutableIterator<XObject>) : MutableIterator<XObject> {
        override fun hasNext(): Boolean = items.hasNext()
        override fun next(): XObject = items.next()
        // Removing through the iterator counts as a change.
        override fun remove() {
            items.remove()
            XObject.__markDirty(owner)
            _dirty = true
        }
    }

    /**
     * Yields item ids in list order.
     */
    private class IdItr(private val items: Iterator<XObject>) : IntIterator() {
        override fun nextInt(): Int = items.next().id
        override fun hasNext(): Boolean = items.hasNext()
    }

    companion object {
        /**
         * Appends the objects resolved by session.getObject for each id to any existing items,
         * without marking the list dirty.
         */
        internal fun __addFromDatabase(list: XObjectList, session: XObjectSession, itemIds: IntArray) {
            val size = itemIds.size
            list._items.ensureCapacity(size)
            for (itemId in itemIds) {
                list._items.add(session.getObject(itemId))
            }
            list._fromDatabase = true
        }

        internal fun __getItemIds(list: XObjectList): IntArrayOutputStream {
            val items = list._items
            // The current size is passed as the stream length.
            return IntArrayOutputStream(IdItr(items.iterator()),items.size)
        }
    }
}
