/*
 * Adds two fields to the list file head for boolean lists: a 4-byte remCount and an 8-byte
 * lastValue, placed after the generic list fields. Each property reads or writes the memory-mapped
 * head buffer directly at its field's offset, so a change takes effect at once with no separate
 * save step.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

open class ListBooleanMetadata(byteResource: IByteBufferResource, private val headItems: ListBooleanHeadFieldCollection =
                                  ListBooleanHeadItems) : ListMetadata(byteResource, headItems) {
    open class ListBooleanHeadFieldCollection(fileType: String = "Examplesoft Shrek OLAP List<Boolean>:Alex Sample")
        : ListHeadFieldCollection(fileType){
        /**
         * Each field is chained from the previous one with add, taking its own width in bytes, so
         * remCount follows the parent's last field.
         */
        val remCountField = super.lastField.add(UInt.SIZE_BYTES)
        val lastValueField = remCountField.add(ULong.SIZE_BYTES)
        /**
         * Overriding lastField lets a further subclass place its own fields after lastValue.
         */
        override val lastField: FileHeadField
            get() = lastValueField
    }

    /**
     * Opens a ByteBufferResource for the named file, which may be read-only.
     */
    constructor(fileName: String, headItems: ListBooleanHeadFieldCollection = ListBooleanHeadItems, isReadonly: Boolean = false)
            : this(ByteBufferResource(fileName, isReadonly), headItems)


    var remCount: Int
        get() = fileHeadBuffer.getInt(headItems.remCountField.offset)
        set(value) {
            fileHeadBuffer.putInt(headItems.remCountField.offset, value)
        }

    var lastValue: Long
        get() = fileHeadBuffer.getLong(headItems.lastValueField.offset)
        set(value) {
            fileHeadBuffer.putLong(headItems.lastValueField.offset, value)
        }

    private companion object{
        val ListBooleanHeadItems = ListBooleanHeadFieldCollection()
    }
}
