package kd.bos.olapServer.metadata.xObjectStorages

import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Unit of work over one storage: it hands out one XObject per stored id, tracks new objects under
 * negative ids, and on save writes the changes of every object reachable from a root object and
 * removes the stored objects no longer reachable.
 */
class XObjectSession(val storage: XObjectStorage) {
    val fields = XFieldContainer(storage)

    /**
     * Holds stored objects by their non-negative id.
     */
    private val _objects = HashMap<Int, XObject>()
    // New objects are kept apart, since several unsaved objects may share the placeholder id -1.
    private val _newObjects: MutableSet<XObject> = Collections.newSetFromMap(IdentityHashMap())
    private val _rootObjects = HashMap<String, XObject>()
    /**
     * decrementAndGet yields -1, -2, and so on, so every object created in this session has a
     * distinct negative id.
     */
    private val _newObjectIdGen = AtomicInteger(0)

    /**
     * Returns the one object of this session for a stored id; an object not seen before is created
     * unloaded and reads its values on first use.
     */
    fun getObject(id: Int): XObject {
        // A stored id always maps to the same instance, so changes made through any reference are
        // saved once.
        return _objects.getOrPut(id) { XObject(this, null, id) }
    }

    fun createObject(): XObject {
        val xObject = XObject(this, null, _newObjectIdGen.decrementAndGet())
        _newObjects.add(xObject)
        return xObject
    }

    /**
     * Finds a root object by name, or creates a new one that is stored as a root object on save.
     */
    fun getOrCreateObject(name: String): XObject {
        return _rootObjects.getOrPut(name) {
            // A negative result means no root object of this name is stored.
            val id = storage.tryGetObjectId(name)
            if (id >= 0) {
                // An object already fetched by getObject is reused to keep one instance per id.
                _objects[id] ?: XObject(this, name, id).also { _objects[id] = it }
            } else {
                XObject(this, name, _newObjectIdGen.decrementAndGet()).also { _newObjects.add(it) }
            }
        }
    }

    /**
     * Joins a tree of objects built outside any session as new objects; a named object becomes a
     * root object.
     */
    fun addObjectOnCreate(x: XObject) {
        // New objects are given fresh negative ids from this session's generator.
        XObject.__walkAddToSession(x, this, _newObjectIdGen)
        addRoot(x)
    }

    /**
     * Joins a tree of objects copied from stored metadata (see XObject.loading); objects with a
     * non-negative id are taken as stored and unchanged.
     */
    fun addObjectOnOpen(x: XObject) {
        // Without a generator, objects keep the ids they were copied under.
        XObject.__walkAddToSession(x, this, null)
        addRoot(x)
    }

    private fun addRoot(x: XObject) {
        val name = x.name
        // Unnamed objects are reached only through references, not as roots.
        if (name != null) _rootObjects[name] = x
    }

    fun save() {
        storage.executeTransaction {
            // Fields go first, so a new field has its stored id before any value is written under
            // field.id.
            saveFields()

            // Marks every object reachable from a root; new objects met on the way join the session.
            val known = ArrayList<XObject>(_objects.values)
            known.addAll(_newObjects)
            // Every mark is cleared before marking, so an object is kept only if a root reaches it
            // in this save.
            known.forEach { XObject.__markNotRef(it) }
            _rootObjects.values.forEach { XObject.__walkMarkRef(it, this) }

            // Stored objects no longer reachable are removed together with what they reference,
            // so those children are loaded first to learn their ids.
            _objects.values.filter { !XObject.__isRef(it) }.forEach { XObject.__loadAllRefObjects(it) }
            val removed = _objects.values.filter { !XObject.__isRef(it) }

            // New objects get their stored ids before any value referring to them is written.
            val newObjects = _newObjects.filter { XObject.__isRef(it) }
            // One id is reserved for each new object.
            val ids = storage.createObjectIntRange(newObjects.size).iterator()
            newObjects.forEach { XObject.__resetId(it, ids.nextInt()) }

            newObjects.forEach { x ->
                XObject.__insertValues(x) { field, value -> storage.insertFieldValue(x.id, field.id, toStoredValue(value!!)) }
            }
            _objects.values.filter { XObject.__isRef(it) && it.isDirty }.forEach { x ->
                XObject.__updateValues(x) { field, value ->
                    if (value == null) {
                        storage.removeFieldValues(x.id, field.id)
                    } else {
                        val storedValue = toStoredValue(value)
                        // A result of 0 means the field had no stored value yet, so the value is
                        // inserted instead.
                        if (storage.updateValue(x.id, field.id, storedValue) == 0)
                            storage.insertFieldValue(x.id, field.id, storedValue)
                    }
                }
                XObject.__insertValues(x) { field, value -> storage.insertFieldValue(x.id, field.id, toStoredValue(value!!)) }
                XObject.__removeValues(x) { field, _ -> storage.removeFieldValues(x.id, field.id) }
            }

            // New named objects are recorded as roots, so getOrCreateObject finds them by name
            // later.
            storage.batchInsertRootObjects(newObjects.filter { it.name != null }.map { IntKeyValue(it.id, it.name!!) })

            storage.removeObjects(removed.map { it.id })
            removed.forEach {
                XObject.__markIsDeleted(it)
                _objects.remove(it.id)
            }
            // Saved objects are now kept under their stored ids.
            newObjects.forEach { _objects[it.id] = it }
            _newObjects.clear()
        }
        // The storage keeps no journal, so the written values are flushed to its files here.
        storage.force()
    }

    // User fields created in this session are given their stored ids.
    private fun saveFields() {
        if (fields.dirty) {
            // A negative id marks a field not yet stored.
            fields.filter { it.id < 0 }.forEach { XField.__resetId(it, storage.insertField(it.name)) }
        }
    }

    // An object is stored as its id; lists already come as their item ids.
    private fun toStoredValue(value: Any): Any = if (value is XObject) value.id else value

    companion object {
        /**
         * Opens a session with every stored object loaded at once, instead of one read per object.
         */
        fun loadAll(storage: XObjectStorage): XObjectSession {
            val session = XObjectSession(storage)
            val rootNames = HashMap<Int, String>()
            storage.getAllRootObjects().forEach { (id, name) -> rootNames[id] = name }
            // Negative ids hold the storage's own records (root list, fields), not objects.
            val allValues = storage.getAllFieldValues().filterKeys { it >= 0 }
            // All objects are registered before any values are loaded, so a value that refers to
            // another object finds it already created.
            allValues.keys.forEach { id ->
                val name = rootNames[id]
                val xObject = XObject(session, name, id)
                session._objects[id] = xObject
                if (name != null) session._rootObjects[name] = xObject
            }
            allValues.forEach { (id, values) -> XObject.__loadObject(session.getObject(id), values, session) }
            return session
        }

        fun __registerObject(session: XObjectSession, x: XObject) {
            // New objects share placeholder ids, so they are kept by identity instead of by id.
            if (x.isNew) session._newObjects.add(x) else session._objects[x.id] = x
        }
    }
}
