/*
 * Keeps a dense, growable list of 4-byte ints in a memory-mapped buffer, with one slot per index
 * starting at zero. Reads and writes go straight to the buffer, and add grows it through the
 * metadata when the count reaches the capacity. A dirty flag lets force write the count and bump
 * the metadata version only after a change. Clone uses that version to decide whether the current
 * instance can be reused.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

open class MutableListInt(protected val metadata: ListMetadata): IMutableCanSetListInt, IDataContainer, ICloneable<MutableListInt> {
    protected val _initVersion = metadata.version

    protected var buffer: IByteBuffer
    private var _count: Int
    private var _capacity: Int = -1 // buffer capacity / 4, computed lazily
    private var _dirty = false

    init {
        // Only lists without a leading offset or trailing empty run are accepted, because get and
        // set map an index directly to index * 4 bytes.
        require((metadata.start == 0) && (metadata.emptyCount == 0))

        this._count = metadata.validCount
        this.buffer = metadata.contentBuffer
    }

    override operator fun get(index: Int): Int {
        require(index in 0 until count)
        return this.buffer.getInt(index * entryBytes)
    }

    override operator fun set(index: Int, value: Int) {
        require(index in 0 until count)
        this.buffer.putInt(index * entryBytes, value)
        _dirty = true
    }

    override val count: Int get() {
        return _count
    }

    override fun add(value: Int): Int {
        val index: Int = count
        if (index == this.getCapacity()) {
            this.resize(this.getMinSize(this._count + 1))
        }
        // Writing is skipped for zero, so get returns zero for this slot only if the buffer region
        // already reads as zero there.
        if (value != 0) {
            this.buffer.putInt(index * entryBytes, value)
        }
        this._count += 1
        _dirty = true
        return index
    }

    private fun getCapacity(): Int {
        if (this._capacity < 0) this._capacity = AbstractMetadata.getCapacityFromByteBuffer(this.buffer.capacity, 4)
        return this._capacity
    }

    private fun resize(newCapacity: Int) {
        if (this.getCapacity() < newCapacity) {
            val newBytesSize = newCapacity * 4L
            this.buffer = this.metadata.resize(newBytesSize)
            this._capacity = AbstractMetadata.getCapacityFromByteBuffer(this.buffer.capacity, 4)
        }
    }

    override fun force() {
        // The version changes only when data changed, so clones made before this call are rebuilt
        // on their next clone while unchanged lists keep their instances.
        if (_dirty) {
            this.metadata.validCount = count
            this.metadata.version = this.metadata.version + 1
            this.metadata.force()
            _dirty = false
        }
    }

    override fun close() {
        this.metadata.close()
    }

    /**
     * Subclasses can override this to change how much room a resize reserves.
     */
    protected open fun getMinSize(validCount: Int): Int {
        return metadata.getMinSize(validCount, 4)
    }

    /**
     * This reuses the instance only while the version matches the one seen at construction; after
     * this instance's own force bumps the version, a new instance is returned.
     */
    override fun clone(): MutableListInt {
        return if (this._initVersion == metadata.version)
        {
            this
        } else {
            MutableListInt(metadata)
        }
    }

    override fun batchGet(start: Int, end: Int, result: IntArray) {
        super<IMutableCanSetListInt>.batchGet(start, end, result)
    }

    companion object {
        private const val entryBytes = 4L
    }
}
