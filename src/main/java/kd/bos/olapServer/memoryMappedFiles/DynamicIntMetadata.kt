/*
 * Header metadata for a memory-mapped int list stored in several byte widths. The header field
 * collection adds four 4-byte fields after the base fields: a count and the start positions of the
 * two-, three- and four-byte sections. initFile writes -1 into the three start fields of a new
 * file. The properties read and write these fields directly in the header buffer, so changes go
 * straight to the mapped file.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

open class DynamicIntMetadata : AbstractMetadata {
    private val headItems: DynamicIntHeadFieldCollection

    constructor(fileName: String, headItems: DynamicIntHeadFieldCollection = DynamicIntHeadItems, isReadonly: Boolean = false) : this(ByteBufferResource(fileName, isReadonly), headItems)

    constructor(byteResource: IByteBufferResource, headItems: DynamicIntHeadFieldCollection = DynamicIntHeadItems) : super(byteResource, headItems){
        this.headItems=headItems
    }

    override fun initFile(items: AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        super.initFile(items, fileHeadBuffer)
        // This works only with a DynamicIntHeadFieldCollection; any other collection throws
        // ClassCastException.
        val items2 = items as DynamicIntHeadFieldCollection
        // A newly created file holds -1 rather than zero in each section start field.
        fileHeadBuffer.putInt(items2._twoByteStartField.offset, -1)
        fileHeadBuffer.putInt(items2._threeByteStartField.offset, -1)
        fileHeadBuffer.putInt(items2._fourByteStartField.offset, -1)
    }

    var count: Int
        get() = fileHeadBuffer.getInt(headItems._countField.offset).toInt()
        set(value) { fileHeadBuffer.putInt(headItems._countField.offset, value) }

    var twoByteStart: Int
        get() = fileHeadBuffer.getInt(headItems._twoByteStartField.offset).toInt()
        set(value) { fileHeadBuffer.putInt(headItems._twoByteStartField.offset, value) }

    var threeByteStart: Int
        get() = fileHeadBuffer.getInt(headItems._threeByteStartField.offset).toInt()
        set(value) { fileHeadBuffer.putInt(headItems._threeByteStartField.offset, value) }

    var fourByteStart: Int
        get() = fileHeadBuffer.getInt(headItems._fourByteStartField.offset).toInt()
        set(value) { fileHeadBuffer.putInt(headItems._fourByteStartField.offset, value) }

    open class DynamicIntHeadFieldCollection(fileType: String) : AbstractHeadFieldCollection(fileType) {
        /**
         * Each field starts where the one before it ends. If the base fields end at offset N, the
         * count is at N, the two-byte start at N+4, the three-byte start at N+8 and the four-byte
         * start at N+12.
         */
        val _countField: FileHeadField = super.lastField.add(4)

        val _twoByteStartField: FileHeadField = _countField.add(4)

        val _threeByteStartField: FileHeadField = _twoByteStartField.add(4)

        val _fourByteStartField: FileHeadField = _threeByteStartField.add(4)

        constructor() : this("Kingdee Shrek OLAP DynamicInt List:Sam Roe")

        /**
         * Subclasses that add fields chain them after the four-byte start field through this
         * property.
         */
        override val lastField: FileHeadField
            get() = _fourByteStartField
    }

    private companion object {
        /**
         * The shared default collection, used when a constructor gets no collection of its own.
         */
        val DynamicIntHeadItems = DynamicIntHeadFieldCollection()
    }
}
