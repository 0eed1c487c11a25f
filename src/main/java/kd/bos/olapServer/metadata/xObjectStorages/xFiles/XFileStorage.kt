/*
 * Implements XObjectStorage on an XObjectDictionary, a store of (object id, field id, value)
 * entries addressed by entry index. It keeps its own catalogue in the same store: object
 * XMeta_XRootObject_id lists meta objects, one per root object under rootObjects and one per user
 * field under fields, each holding an id and a name. Inserts take ids from the dictionary's
 * counters and write the meta object before linking it, while lookups and removals scan those
 * lists linearly.
 */
package kd.bos.olapServer.metadata.xObjectStorages.xFiles

import java.io.Closeable

import kd.bos.olapServer.common.Version
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.xObjects.XObjectDictionary
import kd.bos.olapServer.metadata.xObjectStorages.IntKeyValue
import kd.bos.olapServer.metadata.xObjectStorages.XField
import kd.bos.olapServer.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

class XFileStorage (private val dict: XObjectDictionary):XObjectStorage(), Closeable{
    /**
     * Evaluating these vals registers the catalogue fields with XSystemFieldContainer, which
     * touches XMeta_XRootObjects_Field to force it; JVM class initialisation runs this once, which
     * register needs because it rejects repeated ids.
     */
    companion object {
        // object id holding the root object list and the field list
        const val XMeta_XRootObject_id = -2

        val XMeta_XRootObjects_Field = XSystemFieldContainer.registerXObjectListField("rootObjects", 1001)

        val XMeta_Fields_Field = XSystemFieldContainer.registerXObjectListField("fields", 1002)

        val XRootObject_RootObjectId_Field = XSystemFieldContainer.registerXObjectListField("rootObjectId", 1003)

        val XRootObject_RootObjectName_Field = XSystemFieldContainer.registerNotNullStringField("rootObjectName", 1004)

        val XField_FieldId_Field = XSystemFieldContainer.registerXObjectListField("fieldId", 1005)

        val XField_FieldName_Field = XSystemFieldContainer.registerNotNullStringField("fieldName", 1006)

        fun open(provider: IByteBufferProvider, isReadonly: Boolean): XFileStorage{
            return XFileStorage(XObjectDictionary.open(provider, isReadonly))
        }

        fun open(path: String, isReadonly: Boolean): XFileStorage{
            return open(DefaultByteBufferProvider(path), isReadonly)
        }
    }

    /**
     * Runs the action directly and rethrows any exception unchanged; entries written before a
     * failure are not undone here.
     */
    override fun <R> executeTransaction(action: () -> R): R {
        try {
            val result = action()
            return result
        }catch (ex: Exception){
            throw ex
        }
    }

    /**
     * Resolves every listed meta object until a name matches; names are not unique at insert time,
     * so the first match in iteration order wins, and -1 means none matched.
     */
    override fun tryGetObjectId(name: String): Int {
        val rootObjectsItr = dict.createEntryIterator(XMeta_XRootObject_id, XMeta_XRootObjects_Field.id)
        while(rootObjectsItr.next()){
            val metaObjId:Int = rootObjectsItr.value as Int
            val (rootObjectId, rootObjectName) = getMetaObject(metaObjId, XRootObject_RootObjectId_Field.id, XRootObject_RootObjectName_Field.id)
            if(rootObjectName == name){
                return rootObjectId
            }
        }
        return -1
    }
    /**
     * If a field repeats in the meta object, the last value read wins; a missing id or name throws
     * IllegalArgumentException.
     */
    private fun getMetaObject(metaObjId: Int, idField: Int, nameField:Int): IntKeyValue<String>{
        val metaObjectItr = dict.createEntryIterator(metaObjId)
        var name: String? = null
        var id: Int? = null
        while(metaObjectItr.next()){
            val fieldId: Int = metaObjectItr.fieldId;
            if(fieldId == nameField){
                name = metaObjectItr.value as String
            }else if(fieldId == idField){
                id = metaObjectItr.value as Int
            }
        }
        require(name != null && id != null)
        return IntKeyValue<String>(id, name)
    }

    override fun getAllRootObjects(): Collection<IntKeyValue<String>> {
        val list = ArrayList<IntKeyValue<String>>();
        val rootObjectsItr = dict.createEntryIterator(XMeta_XRootObject_id, XMeta_XRootObjects_Field.id)
        while(rootObjectsItr.next()){
            val metaObjId:Int = rootObjectsItr.value as Int
            list.add(getMetaObject(metaObjId, XRootObject_RootObjectId_Field.id, XRootObject_RootObjectName_Field.id))
        }
        return list
    }

    /**
     * The returned id comes from the object-id counter, while the meta object recording it takes
     * an id from the special-id counter. Example: if incrementXObjectId(1) yields 10 and
     * decrementSpecialId(1) yields -3, entries (-3,1003,10), (-3,1004,name) and (-2,1001,-3) are
     * added and 10 is returned.
     */
    override fun insertRootObject(name: String): Int {
        val xRootObjectId = dict.incrementXObjectId(1).first
        insertRootObject(xRootObjectId, name)
        return xRootObjectId;
    }

    private fun insertRootObject(xRootObjectId: Int, name: String){
        val xObjectId = dict.decrementSpecialId(1).first
        dict.add(xObjectId, XRootObject_RootObjectId_Field.id, xRootObjectId)
        dict.add(xObjectId, XRootObject_RootObjectName_Field.id, name)
        // Linked after both fields are written, so a scan reaching this entry finds the id and
        // name getMetaObject requires.
        dict.add(XMeta_XRootObject_id, XMeta_XRootObjects_Field.id, xObjectId);
    }

    /**
     * Uses the given root ids as they are, without drawing from the object-id counter; each still
     * gets a fresh meta object id, and neither ids nor names are checked for duplicates.
     */
    override fun batchInsertRootObjects(list: Iterable<IntKeyValue<String>>) {
        for((rootObjectId, rootObjectName) in list) {
            insertRootObject(rootObjectId, rootObjectName)
        }
    }

    /**
     * Every root object with a matching name loses its meta object and its list entry; entries
     * stored under the root object's own id are not touched here.
     */
    override fun removeRootObjects(names: Iterable<String>) {
        val nameSet = names.toHashSet()
        val rootObjectsItr = dict.createEntryIterator(XMeta_XRootObject_id, XMeta_XRootObjects_Field.id)
        while(rootObjectsItr.next()){
            val metaObjId:Int = rootObjectsItr.value as Int
            val rootObjectName: String = getMetaObject(metaObjId, XRootObject_RootObjectId_Field.id, XRootObject_RootObjectName_Field.id).component2()
            if(nameSet.contains(rootObjectName)){
                removeObject(metaObjId)
                dict.remove(rootObjectsItr.entryIndex)
            }
        }
    }

    private fun removeObject(objectId: Int){
        val xObjectItr = dict.createEntryIterator(objectId)
        while(xObjectItr.next()){
            dict.remove(xObjectItr.entryIndex)
        }
    }

    override fun removeObjects(ids: Iterable<Int>) {
        for(id in ids){
            removeObject(id)
        }
    }

    /**
     * Reserves count object ids from the counter insertRootObject also uses.
     */
    override fun createObjectIntRange(count: Int): IntProgression {
        return dict.incrementXObjectId(count)
    }

    override fun createFieldIntRange(count: Int): IntProgression {
        return dict.incrementFieldId(count)
    }

    /**
     * A stored null value throws NullPointerException through !!.
     */
    override fun getFieldValues(objectId: Int): List<IntKeyValue<Any>> {
        val list = ArrayList<IntKeyValue<Any>>()
        val fieldValuesItr = dict.createEntryIterator(objectId)
        while(fieldValuesItr.next()){
            val fieldId = fieldValuesItr.fieldId
            val value = fieldValuesItr.value!!
            list.add(IntKeyValue(fieldId, value))
        }
        return list
    }

    /**
     * Groups every entry by object id, so catalogue objects (-2 and the meta objects) appear
     * alongside data objects.
     */
    override fun getAllFieldValues(): Map<Int, List<IntKeyValue<Any>>> {
        val map = HashMap<Int, MutableList<IntKeyValue<Any>>>()
        val itr = dict.createEntryIterator()
        while(itr.next()){
            val list = map[itr.objectId]
            if(list == null) {
                map[itr.objectId] = mutableListOf(IntKeyValue(itr.fieldId, itr.value!!))
            } else {
                list.add(IntKeyValue(itr.fieldId, itr.value!!))
            }
        }
        return map
    }

    override fun getAllFields(): List<IntKeyValue<String>> {
        val list = ArrayList<IntKeyValue<String>>()
        val xFieldsItr = dict.createEntryIterator(XMeta_XRootObject_id, XMeta_Fields_Field.id)
        while(xFieldsItr.next()){
            val xObjectId:Int = xFieldsItr.value as Int
            list.add(getMetaObject(xObjectId,
                XField_FieldId_Field.id,
                XField_FieldName_Field.id))
        }
        return list
    }

    /**
     * Same pattern as insertRootObject, but the id comes from the field-id counter and the meta
     * object is linked under fields.
     */
    override fun insertField(name: String): Int {
        val customerFieldId = dict.incrementFieldId(1).first
        val xObjectId = dict.decrementSpecialId(1).first
        dict.add(xObjectId, XField_FieldId_Field.id, customerFieldId)
        dict.add(xObjectId, XField_FieldName_Field.id, name)
        dict.add(XMeta_XRootObject_id, XMeta_Fields_Field.id, xObjectId);
        return customerFieldId
    }

    override fun insertFieldValue(objectId: Int, fieldId: Int, value: Any) {
        dict.add(objectId, fieldId, value)
    }

    override fun removeFieldValues(objectId: Int, fieldId: Int) {
        val itr = dict.createEntryIterator(objectId, fieldId)
        while(itr.next()){
            dict.remove(itr.entryIndex)
        }
    }

    /**
     * Overwrites every existing entry for the pair and returns the count; with none it returns 0
     * and adds nothing.
     */
    override fun updateValue(objectId: Int, fieldId: Int, value: Any):Int {
        val itr = dict.createEntryIterator(objectId, fieldId)
        var updateRow = 0
        while(itr.next()){
            updateRow++
            dict.update(itr.entryIndex, value)
        }
        return updateRow
    }

    fun getMetadataVersion(): Version {
        return dict.metadataVersion
    }

    fun setMetadataVersion(value: Version){
        dict.metadataVersion = value
    }

    fun getChangeVersion(): Long {
        return dict.changeVersion
    }

    override fun force(){
        dict.force()
    }

    override fun close() {
        dict.close()
    }
}
