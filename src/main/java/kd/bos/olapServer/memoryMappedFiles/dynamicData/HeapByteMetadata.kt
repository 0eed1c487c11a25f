/*
 * Describes the header of a byte-heap file. After the base fields from AbstractMetadata, it
 * reserves a 4-byte last-position int and a 1024-byte table of 256 free-node ints, all read and
 * written through fileHeadBuffer. A newly initialized file gets last position 1.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

class HeapByteMetadata(byteResource: IByteBufferResource, private val headItems:MeasureValueFileHeadCollection = FileHead) : AbstractMetadata(byteResource, headItems) {

    /**
     * Opens the file as a ByteBufferResource, read-only when isReadonly is true, and uses the
     * shared default header layout unless one is given.
     */
    constructor(fileName:String, headItems:MeasureValueFileHeadCollection = FileHead, isReadonly:Boolean = false) : this(ByteBufferResource(fileName, isReadonly),
            headItems)

    private companion object {
        val FileHead = MeasureValueFileHeadCollection()
    }

    class MeasureValueFileHeadCollection : AbstractMetadata.AbstractHeadFieldCollection(
            "Example OLAP Team:Ann Bo Cy Dee Eva") {

        val _lastPositionField:FileHeadField
        val _freeNodeField:FileHeadField

        /**
         * Reports the free-node table as the last field, so headLength and any layout built on
         * this collection end after the table.
         */
        override val lastField: FileHeadField
            get() {
                return _freeNodeField
            }

        init {
            // Calls super.lastField because the override returns _freeNodeField, which is still
            // unassigned at this point.
            _lastPositionField = super.lastField.add(4)
            _freeNodeField = _lastPositionField.add(1024)
        }


    }

    var lastPosition:Int
        get() = fileHeadBuffer.getInt(headItems._lastPositionField.offset)
        set(value) { fileHeadBuffer.putInt(headItems._lastPositionField.offset, value)}

    fun getHeadFreeNodeByIndex(index:Int) : Int {
        // Each of the 256 slots is 4 bytes, so index 3 is read at the table offset plus 12.
        require(index in 0 until 256)
        return fileHeadBuffer.getInt(headItems._freeNodeField.offset + index * 4)
    }

    fun setHeadFreeNodeByIndex(index: Int, value: Int) {
        require(index in 0 until 256 && value >= 0)
        fileHeadBuffer.putInt(headItems._freeNodeField.offset + index * 4, value)
    }

    val headLength: Long
        get() {
            return headItems.lastField.end
        }

    override fun initFile(items: AbstractMetadata.AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        super.initFile(items, fileHeadBuffer)
        val measureValueItems = items as MeasureValueFileHeadCollection
        fileHeadBuffer.putInt(measureValueItems._lastPositionField.offset, 1)
    }
}
