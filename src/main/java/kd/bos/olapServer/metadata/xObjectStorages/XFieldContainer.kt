/*
 * Keeps a name index and an id index over the fields of one XObjectStorage. It loads all stored
 * (id, name) pairs lazily on the first lookup that needs them. Every field it creates is a
 * nullable String field with no default. New fields from getOrCreateField get id -1 and set the
 * dirty flag. reset clears both indexes and both flags, so the next lookup reloads from storage.
 */
package kd.bos.olapServer.metadata.xObjectStorages

import kd.bos.olapServer.common.NotSupportedException

class XFieldContainer(private val storage: XObjectStorage) : Iterable<XField> {
    private val _fields = hashMapOf<String, XField>()
    private val _fieldsById = hashMapOf<Int, XField>()
    private var _loaded = false
    private var _dirty = false

    fun getOrCreateField(name: String) : XField {
        require(name.isNotEmpty())

        if(!_loaded){
            load()
        }

        var xField = _fields[name]
        if(xField == null){
            val id = -1
            xField = createField(id, name)
            _dirty = true
        }
        return xField
    }

    fun getField(id: Int) : XField {
        // System fields are resolved first. An unknown id below MaxSystemFieldId throws, while
        // exactly MaxSystemFieldId passes through to the stored fields.
        var field = XSystemFieldContainer.tryGet(id)
        if(field != null) return field

        if(id < XField.MaxSystemFieldId){
            throw NotSupportedException("not find system field $id")
        }

        if(!_loaded){
            load()
        }

        field = _fieldsById[id]
        if(field == null ){
            // An unknown stored id gets a placeholder field, for example unDefineField10005 for id
            // 10005, without marking the container dirty.
            field = createField(id, "unDefineField$id")
        }
        return field
    }

    private fun load (){
        if(!_loaded){
            for((id, name) in storage.getAllFields()){
                createField(id, name)
            }
            _loaded = true
        }
    }

    fun tryGetField(name: String) : XField? {
        require(name.isNotEmpty())

        if(!_loaded){
            load()
        }

        return _fields[name]
    }

    val dirty : Boolean
        get() = _dirty

    private fun createField(id: Int, name: String) : XField {
        val xField = XField(name, id, XFieldType.String, true, null)
        _fields[name] = xField
        // A repeated name or id replaces the earlier entry in that index.
        _fieldsById[id] = xField

        return xField
    }

    fun reset(){
        _fields.clear()
        _fieldsById.clear()
        _loaded = false
        _dirty = false
    }

    /**
     * Iterates the name index only, in HashMap order.
     */
    override fun iterator(): Iterator<XField>  = _fields.values.iterator()
}
