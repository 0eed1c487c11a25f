/*
 * Lays out and accesses the fixed head fields of a list-backed entry file: two short version
 * numbers, then four int fields holding a free-list head and three running id counters. A
 * head-field collection chains these fields after the base list fields. Each property reads or
 * writes its value directly in fileHeadBuffer at that field's offset, so nothing is cached in the
 * object. When a new file is set up, initFile runs the base initialisation first and then seeds
 * three of the int fields with starting values.
 */
package kd.bos.olapServer.memoryMappedFiles.xObjects

import kd.bos.olapServer.common.Version
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * headItems defaults to one collection shared by every instance; a different collection passed
 * here must still be an XObjectEntityHeadFiledCollection, because initFile casts to that type.
 */
class XObjectEntryMetadata(byteBufferResource: IByteBufferResource, private val headItems: XObjectEntryMetadata.XObjectEntityHeadFiledCollection = XObjectEntryMetadata.xObjectEntityHeadItems) : ListMetadata(byteBufferResource, headItems) {

    private companion object {
        val xObjectEntityHeadItems = XObjectEntryMetadata.XObjectEntityHeadFiledCollection()
    }

    class XObjectEntityHeadFiledCollection(fileType: String = "Kingdee Shrek OLAP XObjectEntry") : ListMetadata.ListHeadFieldCollection(fileType) {

        /**
         * The widths passed to add match the accessors below: 2 for the two shorts and 4 for the
         * four ints.
         */
        val majorVersionField: FileHeadField = super.lastField.add(2)

        val minorVersionField: FileHeadField = majorVersionField.add(2)

        val freeListHeadField: FileHeadField = minorVersionField.add(4)

        val lastSpecialIdField: FileHeadField = freeListHeadField.add(4)

        val lastObjectIdField: FileHeadField = lastSpecialIdField.add(4)

        val lastCustomFieldIdField: FileHeadField = lastObjectIdField.add(4)

        /**
         * Pointing lastField at the final field lets any further subclass chain its own fields
         * after lastCustomFieldIdField.
         */
        override val lastField: FileHeadField
            get() = lastCustomFieldIdField
    }

    var metadataVersion: Version
        get() {
        val majorVersion = this.fileHeadBuffer.getShort(this.headItems.majorVersionField.offset)
        val minorVersion = this.fileHeadBuffer.getShort(this.headItems.minorVersionField.offset)
        return Version(majorVersion.toIntNoNegative(), minorVersion.toIntNoNegative())
    }

    set(value) {
        val majorVersion = value.majorVersion
        val minorVersion = value.minorVersion
        // A major or minor value of 65534 or more fails with IllegalArgumentException before
        // anything is written, so a rejected version leaves both fields unchanged.
        require(majorVersion < 65534)
        require(minorVersion < 65534)
        this.fileHeadBuffer.putShort(this.headItems.majorVersionField.offset, majorVersion.toShort())
        this.fileHeadBuffer.putShort(this.headItems.minorVersionField.offset, minorVersion.toShort())
    }

    var freeListHead: Int
        get() = this.fileHeadBuffer.getInt(this.headItems.freeListHeadField.offset)
        set(value) {
            this.fileHeadBuffer.putInt(this.headItems.freeListHeadField.offset, value)
        }

    var lastSpecialId: Int
        get() = this.fileHeadBuffer.getInt(this.headItems.lastSpecialIdField.offset)
        set(value) {
            this.fileHeadBuffer.putInt(this.headItems.lastSpecialIdField.offset, value)
        }

    var lastObjectId: Int
        get() = this.fileHeadBuffer.getInt(this.headItems.lastObjectIdField.offset)
        set(value) {
            this.fileHeadBuffer.putInt(this.headItems.lastObjectIdField.offset, value)
        }

    var lastCustomFieldId: Int
        get() = this.fileHeadBuffer.getInt(this.headItems.lastCustomFieldIdField.offset)
        set(value) {
            this.fileHeadBuffer.putInt(this.headItems.lastCustomFieldIdField.offset, value)
        }

    override fun initFile(items: AbstractMetadata.AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        super.initFile(items, fileHeadBuffer)
        val entityHeadItems = items as XObjectEntityHeadFiledCollection
        // Seeds freeListHead to -1, lastSpecialId to -3 and lastCustomFieldId to 10001;
        // lastObjectId and the version fields are not set here.
        fileHeadBuffer.putInt(entityHeadItems.freeListHeadField.offset, -1)
        fileHeadBuffer.putInt(entityHeadItems.lastSpecialIdField.offset, -3)
        fileHeadBuffer.putInt(entityHeadItems.lastCustomFieldIdField.offset, 10001)
    }
}
