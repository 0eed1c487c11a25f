/*
 * Holds one stored object whose field values are read from the session's storage on first access
 * and whose edits are recorded so that a save can split them into updates, inserts and removals.
 * Status bits are packed into one Int, and field values sit in one map. A map entry holds the raw
 * stored value, a ChangedValue wrapper once an object from storage is edited, or an XObjectList
 * for list fields. The companion functions walk object graphs to attach them to a session, mark
 * references and load them, and hand out per-field changes through callbacks.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.tools.Res

class XObject internal constructor(session: XObjectSession?, val name: String?, id: Int) {
    private var _id: Int
    private var _session: XObjectSession? = null
    val session: XObjectSession?
        get() = _session
    val id: Int
        get() = _id

    /**
     * Bit set of the StateFlag_* indexes below, read and written only through getState and
     * setState.
     */
    private var _state = 0
    private fun getState(flag: Int): Boolean {
        return _state.getBit(flag)
    }

    private fun setState(flag: Int, value: Boolean) {
        _state = if (value) _state.setTrue(flag) else _state.setFalse(flag)
    }

    private var isFromDatabase: Boolean
        get() = getState(StateFlag_FromDatabase)
        set(value) = setState(StateFlag_FromDatabase, value)

    val isNew: Boolean
        get() = !getState(StateFlag_FromDatabase)

    val isDeleted: Boolean
        get() = getState(StateFlag_IsDeleted)

    var isLoaded: Boolean
        get() = getState(StateFlag_Loaded)
        private set(value) = setState(StateFlag_Loaded, value)

    val isLoading: Boolean
        get() = getState(StateFlag_Loading)

    /**
     * Objects with a negative id have nothing stored, so they are only marked loaded; the flag is
     * set after the fetch, so a failing fetch leaves the object unloaded and the next access tries
     * again.
     */
    private fun loadObject() {
        if (!isLoaded) {
            if (_id >= 0) {
                val session = _session ?: throw NotSupportedException("id >= 0 but session is null")
                val values = session.storage.getFieldValues(_id)

                loadObject(values, session)
            }
            isLoaded = true
        }
    }

    /**
     * Fills the value map from stored pairs: object fields hold an id that the session resolves,
     * and list fields hold an IntArray of item ids. A field id that appears twice fails the
     * require, because the second put finds the first value.
     */
    private fun loadObject(values: List<IntKeyValue<Any>>, session: XObjectSession) {
        val newValuesDict = _values

        values.forEach { (fieldId, value) ->
            val field = session.fields.getField(fieldId)
            when (field.type) {
                XFieldType.XObject -> {
                    val valueId = XField.toInt(value)
                    val newValue = session.getObject(valueId)

                    val old = newValuesDict.put(field, newValue)
                    require(old == null)
                }

                XFieldType.List -> {
                    if (value is IntArray) {
                        // An empty array stores no list; getValueWithNull later creates an empty
                        // one on demand.
                        if (value.isNotEmpty()) {
                            val valueList = XObjectList(this, field)
                            XObjectList.__addFromDatabase(valueList, session, value)

                            val old = newValuesDict.put(field, valueList)
                            require(old == null)
                        }
                    } else {
                        throw RuntimeException("not support data format. filed = ${field.name}, value = $value . ")
                    }
                }

                else -> {
                    val v = field.convertFrom(value)
                    val old = newValuesDict.put(field, v)
                    require(old == null)
                }
            }
        }
    }

    /**
     * Absent keys mean the field holds its default (or null); ChangedValue entries exist only for
     * objects that came from storage.
     */
    private var _values = HashMap<XField, Any>()

    fun getValue(field: XField): Any {
        val value = getValueWithNull(field)

        // Throws NullPointerException for an unset object field or an allowNull field with no
        // value.
        return value!!
    }

    fun getValueWithNull(field: XField): Any? {
        // Reads made from inside a loading action must not start a second load.
        if (!isLoaded && !isLoading) {
            loadObject()
        }

        val existValue = _values[field]
        if (existValue is ChangedValue) {
            return existValue.newValue
        }

        return when (field.type) {
            XFieldType.XObject -> existValue
            XFieldType.List -> {
                // The empty list is cached so that later reads and edits act on the same instance.
                if (existValue == null) {
                    val items = XObjectList(this, field)
                    _values[field] = items
                    items
                } else {
                    existValue
                }
            }

            else -> {
                if (existValue == null) {
                    if (field.allowNull) null else field.defaultValue
                } else {
                    existValue
                }
            }
        }
    }

    var isDirty: Boolean
        get() = getState(StateFlag_isDirty)
        private set(value) = setState(StateFlag_isDirty, value)

    private var isRef: Boolean
        get() = getState(StateFlag_isRef)
        set(value) = setState(StateFlag_isRef, value)

    /**
     * While loading, values are stored raw with no check and no dirty mark, and defaults are
     * skipped to keep absent keys meaning default. For a new object the map keeps only non-default
     * values. For a stored object the first edit is wrapped in ChangedValue, recording whether a
     * stored value existed. Example: stored 5 set to 7 gives ChangedValue(true, 7), which
     * __updateValues emits. An absent field set to 3 gives ChangedValue(false, 3), which
     * __insertValues emits.
     */
    fun setValue(field: XField, value: Any?) {
        if (!isLoaded) {
            if (isLoading) {
                if (value != null && value != field.defaultValue) {
                    _values[field] = value
                }

                return
            }

            loadObject()
        }

        field.checkValue(this, value)
        isDirty = true

        if (this.isNew) {
            if (value != null && value != field.defaultValue) {
                _values[field] = value
            } else {
                _values.remove(field)
            }

            return
        }

        val existValue = _values[field]
        if (existValue is ChangedValue) {
            // A change to a value that existed in storage must stay recorded even when reset to
            // default, so it can be written back; a change to a field that had no stored value is
            // simply dropped.
            if (existValue.fromDatabase || (value != null && value != field.defaultValue)) {
                existValue.newValue = value
            } else {
                _values.remove(field)
            }

            return
        }

        // Setting an absent field to its default records nothing.
        if (existValue != null || (value != null && value != field.defaultValue)) {
            val newValue = ChangedValue(existValue != null, value)
            _values[field] = newValue
        }
    }

    constructor() : this(null, null, -1)

    init {
        require(id < 0 || session != null)
        // an object with a non-negative id starts with only the from-database bit set
        this._state = if (id < 0) 0 else 1
        this._session = session
        this._id = id
    }

    companion object {
        private const val StateFlag_FromDatabase = 0
        private const val StateFlag_IsDeleted = 1
        private const val StateFlag_Loading = 2
        private const val StateFlag_Loaded = 3
        private const val StateFlag_isDirty = 4
        private const val StateFlag_isRef = 5

        fun __markIsDeleted(xObject: XObject) {
            xObject.setState(StateFlag_IsDeleted, true)
        }

        fun __markDirty(xObject: XObject) {
            xObject.isDirty = true
        }

        fun __resetId(xObject: XObject, newId: Int) {
            require(xObject.isNew)
            require(newId >= 0)
            xObject._id = newId
        }

        /**
         * Runs loadAction with the Loading bit set so that setValue stores raw values. The require
         * rejects actions that made real edits, and the object then counts as loaded and from
         * storage.
         */
        fun loading(xObject: XObject, newId: Int, loadAction: () -> Unit) {
            xObject._id = newId
            xObject.setState(StateFlag_Loading, true)

            loadAction()

            require(!xObject.isDirty)
            xObject.isFromDatabase = true
            xObject.isLoaded = true

            xObject.setState(StateFlag_Loading, false)
        }

        fun __markNotRef(xObject: XObject) {
            xObject.isRef = false
        }

        /**
         * Attaches objects that have no session to the given session, then recursively marks the
         * object and everything reachable through its loaded values. Reaching an already marked
         * object throws, so a shared or cyclic reference is reported rather than walked twice.
         */
        fun __walkMarkRef(xObject: XObject, session: XObjectSession) {
            if (xObject.isRef) {
                throw Res.getNotSupportedException(Res.XObjectException_2, xObject.id, xObject.name)
            }
            if (xObject._session == null) {
                XObjectSession.__registerObject(session, xObject)
                xObject._session = session
            }

            xObject.isRef = true

            // Unloaded objects are not walked, so nothing is fetched from storage here.
            if (xObject.isLoaded) {
                xObject._values.forEach { _, value ->
                    val newValue = if (value is ChangedValue) value.newValue else value
                    if (newValue is XObject) {
                        __walkMarkRef(newValue, session)
                    } else if (newValue is XObjectList) {
                        newValue.iteratorWithoutLoad().forEach { item: XObject ->
                            __walkMarkRef(item, session)
                        }
                    }
                }
            }
        }

        /**
         * Attaches an unattached object graph to the session. With a generator, each object gets
         * the next negative id (a counter at 0 yields -1, then -2) and counts as new. Without one,
         * a non-negative id means from storage and the dirty bit is cleared. An object already in
         * this session stops the walk, which ends cycles; an object in another session throws.
         */
        fun __walkAddToSession(xObject: XObject, session: XObjectSession, objectIdGen: AtomicInteger?) {
            if (xObject.session == null) {
                xObject._session = session
                if (objectIdGen != null) {
                    xObject._id = objectIdGen.decrementAndGet()
                    xObject.isFromDatabase = false
                } else {
                    xObject.isFromDatabase = xObject._id >= 0
                    xObject.isDirty = false
                }
                xObject.isLoaded = true
                XObjectSession.__registerObject(session, xObject)

                xObject._values.forEach { _, value ->
                    val newValue = if (value is ChangedValue) value.newValue else value
                    if (newValue is XObject) {
                        __walkAddToSession(newValue, session, objectIdGen)
                    } else if (newValue is XObjectList) {
                        newValue.iteratorWithoutLoad().forEach { item: XObject ->
                            __walkAddToSession(item, session, objectIdGen)
                        }
                    }
                }
            } else if (xObject.session !== session) {
                throw Res.getNotSupportedException(Res.XObjectException_2)
            }
        }

        fun __isRef(xObject: XObject): Boolean {
            return xObject.isRef
        }

        /**
         * Reports changes to values that already exist in storage, for loaded objects that are not
         * new. A dirty stored list passes its item ids, or null once emptied. Other fields pass
         * only ChangedValue entries whose stored value existed.
         */
        fun __updateValues(xObject: XObject, action: (XField, Any?) -> Unit) {
            if (xObject.isLoaded && !xObject.isNew) {
                xObject._values.forEach { (field, value) ->
                    if (field.type == XFieldType.List) {
                        // Assumes a list field's entry is always an XObjectList, which loadObject
                        // and getValueWithNull put there.
                        val list = value as XObjectList
                        if (list.fromDatabase && list.isDirty) {
                            if (list.isNotEmpty()) {
                                action(field, XObjectList.__getItemIds(list))
                            } else {
                                action(field, null)
                            }
                        }
                    } else {
                        if (value is ChangedValue && value.fromDatabase) {
                            action(field, value.newValue)
                        }
                    }
                }
            }
        }

        /**
         * Reports values that have no stored counterpart yet: non-empty dirty lists not from
         * storage, every non-list value of a new object, and, for stored objects, changes to
         * fields that had no stored value.
         */
        fun __insertValues(xObject: XObject, action: (XField, Any?) -> Unit) {
            if (xObject.isLoaded) {
                xObject._values.forEach { (field, value) ->
                    if (field.type == XFieldType.List) {
                        val list = value as XObjectList
                        if (!list.fromDatabase && list.isDirty && list.isNotEmpty()) {
                            action(field, XObjectList.__getItemIds(list))
                        }
                    } else {
                        if (xObject.isNew || (value is ChangedValue && !value.fromDatabase)) {
                            if (value is ChangedValue) {
                                action(field, value.newValue)
                            } else {
                                action(field, value)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Passes only lists from storage that were made dirty and are now empty, for loaded
         * objects that are not new.
         */
        fun __removeValues(xObject: XObject, action: (XField, Any?) -> Unit) {
            if (xObject.isLoaded && !xObject.isNew) {
                xObject._values.forEach { (field, value) ->
                    if (field.type == XFieldType.List) {
                        val list = value as XObjectList
                        if (list.fromDatabase && list.isDirty) {
                            if (list.isEmpty()) {
                                action(field, XObjectList.__getItemIds(list))
                            }
                        }
                    }
                }
            }
        }

        /**
         * Loads this object if it has a stored id and is not loaded, then recurses into every
         * referenced object and list item. Returns true if any object in the walk was loaded. Each
         * recursive call is evaluated before the OR, so no branch is skipped once result is true.
         */
        fun __loadAllRefObjects(obj: XObject): Boolean {
            var result = false
            if (!obj.isLoaded) {
                if (obj._id >= 0) {
                    obj.loadObject()
                    result = true
                }
            }
            obj._values.forEach { (field, value) ->
                when (field.type) {
                    XFieldType.XObject -> {
                        val r = __loadRefObject(value)
                        result = result || r
                    }

                    XFieldType.List -> {
                        val list = value as? XObjectList
                        if (list != null && list.isNotEmpty()) {
                            for (item in list) {
                                val r = __loadRefObject(item)
                                result = result || r
                            }
                        }
                    }

                    else -> {}
                }
            }

            return result
        }

        /**
         * Object field entries are either a raw XObject or a ChangedValue around one; any other
         * kind throws.
         */
        private fun __loadRefObject(value: Any): Boolean {
            return when (value) {
                is ChangedValue -> {
                    val newValue = value.newValue
                    // A ChangedValue here holds an XObject or null; a null new value references
                    // nothing to load.
                    if (newValue == null) false else __loadAllRefObjects(newValue as XObject)
                }

                is XObject -> {
                    __loadAllRefObjects(value)
                }

                else -> {
                    throw Res.getNotSupportedException(Res.XObjectException_3, value.javaClass.name)
                }
            }
        }

        /**
         * Fills an object from already fetched pairs; the object's map must not already hold any
         * of these fields, or the require in loadObject fails.
         */
        fun __loadObject(xObject: XObject, values: List<IntKeyValue<Any>>, session: XObjectSession) {
            xObject.loadObject(values, session)
            xObject.isLoaded = true
        }

        /**
         * Returns null when the field has no entry. A null first element marks a raw, unchanged
         * value; otherwise the first element tells whether a stored value existed before the
         * change.
         */
        fun __getFieldValue(xObject: XObject, field: XField): Pair<Boolean?, Any?>? {
            val value = xObject._values[field]
            return if (value == null) {
                null
            } else if (value is ChangedValue) {
                Pair(value.fromDatabase, value.newValue)
            } else {
                Pair(null, value)
            }
        }
    }

    /**
     * fromDatabase is fixed at the first change and decides between update and insert on save.
     */
    private class ChangedValue(val fromDatabase: Boolean, var newValue: Any?)
}
