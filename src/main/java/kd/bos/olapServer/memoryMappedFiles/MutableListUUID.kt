/*
 * Stores UUIDs in a memory-mapped list as 16-byte slots, with the most significant bits first and
 * the least significant bits second. AddValue and UpdateValue write the same layout that ReadValue
 * reads back.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.util.UUID

import kd.bos.olapServer.collections.ICloneable

class MutableListUUID(metadata: ListMetadata): AbstractMutableList<UUID>(metadata), ICloneable<MutableListUUID> {

    private val _initVersion = this.metadata.version

    private companion object {
        @Deprecated("")
        const val HashMapUUIDBytes = 16L
    }

    override val entryBytes: Long get() {
        return HashMapUUIDBytes
    }

    override fun ReadValue(pos: Long): UUID {
        return UUID(buffer.getLong(pos) , buffer.getLong(pos + 8))
    }

    override fun UpdateValue(pos: Long, value: UUID) {
        this.buffer.putLong(pos,  (value.getMostSignificantBits()))
        this.buffer.putLong(pos + 8, (value.getLeastSignificantBits()))
    }

    override fun AddValue(pos: Long, value: UUID) {
        this.buffer.putLong(pos, value.mostSignificantBits)
        this.buffer.putLong(pos + 8, value.leastSignificantBits)
    }

    /**
     * Small lists reserve 250 slots, and larger ones add 1023 of headroom; for example, 300 valid
     * entries ask for 1323.
     */
    override fun getMinSize(validCount: Int): Int {
        return if (validCount < 250) 250 else validCount + 1023
    }

    /**
     * The instance is reused while the metadata version is unchanged since it was built.
     */
    override fun clone(): MutableListUUID {
        return if (_initVersion == metadata.version)  this else MutableListUUID(metadata)
    }
}
