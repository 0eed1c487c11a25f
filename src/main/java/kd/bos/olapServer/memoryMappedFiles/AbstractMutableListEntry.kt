/*
 * Lays each list entry out with an int hash code at offset 0 and an int next index at offset 4,
 * and lets subclasses decode the rest through readCore. The hash code and next link can be read or
 * relinked by index without decoding a whole entry, and both set and add write these two ints.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.HashMapEntry
import kd.bos.olapServer.collections.IMutableListHashMapEntry

// 支持list上的hashcode, next操作
// long必须前置，否则无法对齐，性能差
abstract class AbstractMutableListEntry<TEntry: HashMapEntry>
    (metadata: ListMetadata): AbstractMutableList<TEntry>(metadata), IMutableListHashMapEntry<TEntry> {
    override fun getEntryHashcode(index: Int): Int {
        return buffer.getInt(index * entryBytes)
    }

    override fun getEntryNext(index: Int): Int {
        return buffer.getInt(index * entryBytes + 4)
    }

    /**
     * Writes the buffer directly instead of going through set, so dirty is not raised.
     */
    override fun setEntryNext(index: Int, next: Int) {
        buffer.putInt(index * entryBytes + 4, next)
    }

    protected abstract fun readCore(pos: Long, hashcode: Int, next: Int): TEntry;
    override fun ReadValue(pos: Long): TEntry {
        // The two leading ints are read here and passed on, so readCore only decodes the remaining
        // bytes.
        return readCore(pos, buffer.getInt(pos), buffer.getInt(pos + 4))
    }

    override fun UpdateValue(pos: Long, value: TEntry) {
        buffer.putInt(pos, value.hashCode);
        buffer.putInt(pos + 4, value.next);
    }

    override fun AddValue(pos: Long, value: TEntry) {
        buffer.putInt(pos, value.hashCode);
        buffer.putInt(pos + 4, value.next);
    }
}
