/*
 * Stores dictionary entries as fixed 16-byte records in a memory-mapped list. The generic list
 * reads and writes the first three ints of each record as an XObjectEntry. createListInt exposes
 * the fourth int of every record as a separate int list that shares the same count.
 */
package kd.bos.olapServer.memoryMappedFiles.xObjects

import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.memoryMappedFiles.AbstractMutableList

class MutableListXObjectEntry(metadata : XObjectEntryMetadata)
    : AbstractMutableList<XObjectEntry>(metadata) {

    companion object {
        /**
         * | object        : Int32 | 4 bytes
         * | field         : Int32 | 4 bytes
         * | next          : Int32 | 4 bytes
         * | valueBucketId : Int32 | 4 bytes
         */
        private const val EntryBytes = 16L
    }

    override val entryBytes: Long
        get() = EntryBytes

    /**
     * Copies the first three ints of the record into the caller's entry in place, where ReadValue
     * would allocate a new one; the index must lie below count.
     */
    fun fill(index : Int, entry : XObjectEntry) {
        require(0 <= index && index < count)
        // Byte offset of the record; e.g. index 3 gives 48, so next sits at 56 and the value slot
        // at 60.
        val pos = index * EntryBytes
        val buf = buffer
        entry.objectId = buf.getInt(pos)
        entry.fieldId = buf.getInt(pos + 4)
        entry.next = buf.getInt(pos + 8)
    }

    fun setEntryNext(index : Int, next : Int) {
        buffer.putInt(index * entryBytes + 8, next)
    }

    override fun ReadValue(pos : Long) : XObjectEntry {
        val buf = buffer
        return XObjectEntry(
            buf.getInt(pos),
            buf.getInt(pos + 4),
            buf.getInt(pos + 8)
        )
    }

    /**
     * Leaves the fourth int untouched, since that slot belongs to the int list from createListInt.
     */
    override fun UpdateValue(pos : Long, value : XObjectEntry) {
        val buf = buffer
        buf.putInt(pos, value.objectId)
        buf.putInt(pos + 4, value.fieldId)
        buf.putInt(pos + 8, value.next)
    }

    override fun AddValue(pos : Long, value : XObjectEntry) {
        UpdateValue(pos, value)
    }

    fun createListInt() : IMutableCanSetListInt
    = MutableVirtualListInt()

    private inner class MutableVirtualListInt
        : IMutableCanSetListInt {
        override fun set(index : Int, value : Int) {
            buffer.putInt(index * EntryBytes + 12, value)
        }

        override fun add(value : Int) : Int {
            // Does not grow the list but writes into the last record, so the entry must be added
            // before its value.
            val index = count - 1
            buffer.putInt(index * EntryBytes + 12, value)
            return index
        }

        override fun get(index : Int) : Int
        = buffer.getInt(index * EntryBytes + 12)

        override val count : Int
            get() = this@MutableListXObjectEntry.count
    }
}
