/*
 * Stack metadata file header that adds one 8-byte field after the base header fields. That field
 * holds the last position, which is read and written straight through the header buffer.
 */
package kd.bos.olapServer.memoryMappedFiles

class StackMetadata(fileName: String, private val headItems: StackHeadFieldCollection = StackHeadItems, isReadonly: Boolean = false) : AbstractMetadata(fileName, headItems, isReadonly) {

    var lastPosition: Long
        get() {
        return fileHeadBuffer.getLong(headItems.lastPositionField.offset)
    }

    set(value) {
        fileHeadBuffer.putLong(headItems.lastPositionField.offset, value)
    }

    /**
     * The new field is placed after the base collection's last field, and lastField is overridden
     * so that any field added later goes after it.
     */
    class StackHeadFieldCollection : AbstractMetadata.AbstractHeadFieldCollection("Contoso Shrek OLAP Stack:Lin Hao Bo") {

        val lastPositionField = super.lastField.add(8)

        override val lastField: FileHeadField
            get() = lastPositionField
    }

    private companion object {

        /**
         * Shared default layout, used when the constructor is not given one.
         */
        private val StackHeadItems = StackHeadFieldCollection()

        fun getStackHeadItems() : StackHeadFieldCollection{
            return StackHeadItems
        }

    }
}
