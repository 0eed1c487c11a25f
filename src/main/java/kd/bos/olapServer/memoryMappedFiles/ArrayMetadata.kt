/*
 * Extends the metadata header with an int length field after the version and declares type version
 * 2, so checkFile rejects headers carrying another version byte. length reads and writes that
 * header field directly, and the content region begins after it.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

class ArrayMetadata(byteResource: IByteBufferResource, private val headItems: ArrayHeadFieldCollection = ArrayHeadItems)
    : AbstractMetadata(byteResource, headItems) {
    constructor(fileName: String, isReadonly: Boolean = false) : this(ByteBufferResource(fileName, isReadonly))

    open class ArrayHeadFieldCollection : AbstractHeadFieldCollection("Kingdee Shrek OLAP Array:Max Doe Ng") {
        // Appended after the base version field and made the last field, so the content start
        // moves past it.
        val lengthField = super.lastField.add(4)
        override val lastField: FileHeadField
            get() = lengthField
    }

    private companion object {
        /**
         * One shared layout serves every instance built with the default.
         */
        val ArrayHeadItems = ArrayHeadFieldCollection()
    }

    override val fileTypeVersion: Byte
        get() = 2

    var length: Int
        get() = fileHeadBuffer.getInt(headItems.lengthField.offset)
        set(value) {
            fileHeadBuffer.putInt(headItems.lengthField.offset, value)
        }
}
