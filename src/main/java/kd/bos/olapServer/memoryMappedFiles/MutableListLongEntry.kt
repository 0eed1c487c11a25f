/*
 * Stores hash-map entries as 16-byte rows: an int hashcode at offset 0, an int next link at 4, and
 * a long key at 8. createEntry and readCore build LongEntry objects from those fields, and
 * getValue reads the key by row index.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.HashMapEntry
import kd.bos.olapServer.common.NotSupportedException

class MutableListLongEntry(metadata: ListMetadata):AbstractMutableListEntryInRow<Long, HashMapEntry>(metadata) {
    override val entryBytes: Long get() {
        return 16L
    }

    override fun readCore(pos: Long, hashcode: Int, next: Int): LongEntry {
        return LongEntry(hashcode, next, buffer.getLong(pos + 8))
    }

    override fun getValue(index:Int): Long{
        return buffer.getLong(index * 16L + 8)
    }

    override fun createEntry(key: Long, hashcode: Int, next: Int): LongEntry {
        return LongEntry(hashcode, next, key)
    }

    protected fun AddValue(pos: Long, value: LongEntry) {
        val buffer = this.buffer
        buffer.putInt(pos, value.hashCode)
        buffer.putInt(pos + 4, value.next)
        buffer.putLong(pos + 8, value.value)
    }

    /**
     * Stored rows cannot be updated in place; every update fails.
     */
    protected fun UpdateValue(pos: Long, value: LongEntry) {
        throw NotSupportedException()
    }

    /**
     * These overrides cast to LongEntry, so passing any other HashMapEntry throws a
     * ClassCastException.
     */
    override fun AddValue(pos: Long, value: HashMapEntry) {
        AddValue(pos, value as LongEntry)
    }

    override fun UpdateValue(pos: Long, value: HashMapEntry) {
        UpdateValue(pos, value as LongEntry)
    }
}
