/*
 * Describes the head of a list file. After the common head it holds three 4-byte ints, start,
 * validCount and emptyCount, which the properties read and write in place in the head buffer.
 * count and last are derived from these on each read and are never stored.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

open class ListMetadata(
    byteResource: IByteBufferResource,
    private val headItems: ListHeadFieldCollection = ListHeadItems,
) : AbstractMetadata(byteResource, headItems){
    open class ListHeadFieldCollection(fileType: String = "Examplesoft Shrek OLAP List:Alex Sample")
        : AbstractHeadFieldCollection(fileType){
        /**
         * Fields are chained from the parent's last field with add, so their offsets follow each
         * other in declaration order.
         */
        val startField = super.lastField.add(UInt.SIZE_BYTES)
        val validCountField = startField.add(UInt.SIZE_BYTES)
        val emptyCountField = validCountField.add(UInt.SIZE_BYTES)
        override val lastField: FileHeadField
            get() = emptyCountField
    }

    constructor(fileName: String, headItems: ListHeadFieldCollection = ListHeadItems, isReadonly: Boolean = false)
            :this(ByteBufferResource(fileName, isReadonly), headItems)


    private companion object{
        val ListHeadItems = ListHeadFieldCollection()
    }


    var start: Int
        get() = fileHeadBuffer.getInt(headItems.startField.offset)
        set(value) {
            fileHeadBuffer.putInt(headItems.startField.offset, value)
        }
    var validCount: Int
        get(){
            return fileHeadBuffer.getInt(headItems.validCountField.offset)
        }
        set(value) {
            fileHeadBuffer.putInt(headItems.validCountField.offset, value)
        }

    var emptyCount: Int
        get() = fileHeadBuffer.getInt(headItems.emptyCountField.offset)
        set(value) {
            fileHeadBuffer.putInt(headItems.emptyCountField.offset, value)
        }

    val count:Int
        get() = start + validCount + emptyCount

    val last: Int
        get() = start + validCount - 1


}
