/*
 * Stores hash-map entries of 8 bytes each in a memory-mapped list, and readCore rebuilds a
 * HashMapEntry from the hashcode and next link passed to it.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.HashMapEntry
import kd.bos.olapServer.collections.ICloneable

class MutableListEntry(metadata: ListMetadata): AbstractMutableListEntry<HashMapEntry>(metadata), ICloneable<MutableListEntry> {

    private val _initVersion = metadata.version

    companion object {

        const val HashMapEntryBytes = 8L
    }

    override val entryBytes: Long get() {
        return HashMapEntryBytes
    }

    override fun readCore(pos: Long, hashcode: Int, next: Int): HashMapEntry {
        return HashMapEntry(hashcode, next)
    }

    override fun clone(): MutableListEntry {
        // The same instance is reused until the metadata version changes; after that, a fresh one
        // is built over the metadata.
        return if (this.metadata.version == _initVersion) {
            this
        } else {
            MutableListEntry(this.metadata)
        }
    }
}
