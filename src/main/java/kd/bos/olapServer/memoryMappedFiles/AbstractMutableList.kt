/*
 * Stores a list of fixed-size entries in a metadata file's content buffer, entry i at byte i *
 * entryBytes, with subclasses encoding and decoding each entry. The count is loaded from the
 * metadata's validCount and kept in memory; set and add mark the list dirty, and force writes the
 * count back, increments the version and flushes. add grows the mapping through the metadata's
 * stepped sizing when the list is full.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

abstract class AbstractMutableList<E>(protected val metadata: ListMetadata) : IMutableCanSetList<E>, IDataContainer {
    protected var buffer: IByteBuffer

    private var _count: Int
    private var _capacity = -1

    var dirty = false
        private set

    init {
        // Only metadata with zero start and no empty slots is accepted.
        require(metadata.start == 0 && metadata.emptyCount == 0)
        _count = metadata.validCount
        buffer = metadata.contentBuffer
    }

    protected abstract val entryBytes: Long

    override operator fun get(index: Int): E {
        val pos = index * entryBytes
        return ReadValue(pos)
    }

    protected abstract fun ReadValue(pos: Long): E

    override operator fun set(index: Int, value: E) {
        // Only existing indexes can be overwritten; appending goes through add.
        require(0 <= index && index < _count)

        val pos = index * entryBytes
        UpdateValue(pos, value)
        dirty = true
    }

    protected abstract fun UpdateValue(pos: Long, value: E)

    protected abstract fun AddValue(pos: Long, value: E)

    override val count: Int get() = _count

    override fun add(value: E): Int {
        val index = _count
        // When full, grow to the metadata's size for one more row, e.g. the first add with 16-byte
        // entries receives room for (4096 - header) / 16 rows.
        if (index == capacity) {
            resize(getMinSize(index + 1))
        }
        val pos = index * entryBytes
        AddValue(pos, value)
        _count++
        dirty = true
        return index
    }

    private val capacity: Int
        get() {
            // Derived lazily from the mapped buffer and cached; -1 marks it as not yet computed.
            if (_capacity < 0) {
                _capacity = AbstractMetadata.getCapacityFromByteBuffer(buffer.capacity, entryBytes)
            }
            return _capacity
        }

    protected open fun getMinSize(validCount: Int): Int = metadata.getMinSize(validCount, entryBytes)

    private fun resize(newCapacity: Int) {
        if (capacity < newCapacity) {
            val newBytesSize = newCapacity * entryBytes
            buffer = metadata.resize(newBytesSize)
            // Recomputed from the actual mapped size, which may exceed the requested bytes.
            _capacity = AbstractMetadata.getCapacityFromByteBuffer(buffer.capacity, entryBytes)
        }
    }

    override fun force() {
        // Nothing is written unless a set or add happened since the last force.
        if (dirty) {
            metadata.validCount = _count
            metadata.version++
            metadata.force()
            dirty = false
        }
    }

    override fun close() {
        metadata.close()
    }
}
