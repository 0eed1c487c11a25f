/*
 * Growable, settable list of longs in a metadata-backed buffer, eight bytes per entry. add()
 * appends and grows the buffer through metadata.resize once the cached capacity is reached, and
 * set() overwrites existing entries. The count and version reach the metadata only on force().
 * clone() uses the version seen at construction to decide whether this instance is still current.
 * The metadata must report zero start and zero emptyCount.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

open class MutableCanSetListLong(protected val metadata: ListMetadata) : IMutableCanSetListLong, IDataContainer, ICloneable<MutableCanSetListLong> {
    companion object {
        internal const val entryBytes = 8L
    }
    private val _initVersion: Long
    /**
     * The value -1 means not yet computed. The capacity getter derives it from the buffer's byte
     * size on first use.
     */
    private var _capacity = -1;
    private var _count: Int
    private var _dirty: Boolean
    protected var buffer: IByteBuffer

    init {
        _initVersion = metadata.version
        require(metadata.start == 0 && metadata.emptyCount == 0 )

        _count = metadata.validCount
        buffer = metadata.contentBuffer
        _dirty = false
    }

    override operator fun get(index: Int): Long {
        require(0 <= index && index < _count)
        val pos = index * entryBytes
        return buffer.getLong(pos)
    }

    override operator fun set(index: Int, value: Long) {
        require(0 <= index && index < _count)
        val pos = index * entryBytes
        buffer.putLong(pos, value)
        _dirty = true

    }

    override val count: Int
        get() = _count

    override fun add(value: Long): Int {

        val index = _count
        if (index == capacity) {

            // Example: with 65535 entries filling the buffer, getMinSize(65536) asks for 131072
            // entries. Below 65535 entries, growth asks for 65535.
            resize(getMinSize(_count + 1))
        }
        val pos = index * entryBytes
        // Zero is not written, so the new slot keeps whatever bytes the buffer already holds
        // there.
        if (value != 0L) {

            buffer.putLong(pos, value)
        }


        ++_count
        _dirty = true
        return index
    }


    private  val capacity: Int
        get() {
            if (_capacity < 0) {
                _capacity = AbstractMetadata.getCapacityFromByteBuffer(buffer.capacity, entryBytes)
            }
            return _capacity
        }


    private fun resize(newCapacity: Int) {
        if (capacity < newCapacity) {
            val newBytesSize = newCapacity.toLong() * entryBytes
            buffer = metadata.resize(
                    if (newBytesSize > Int.MAX_VALUE) Int.MAX_VALUE.toLong() else newBytesSize)
            _capacity = AbstractMetadata.getCapacityFromByteBuffer(buffer.capacity, entryBytes)

        }
    }

    /**
     * Subclasses can override this growth policy. The default grants at least 65535 entries, then
     * doubles the count.
     */
    protected open fun getMinSize(validCount: Int): Int {
        return if (validCount < 65535) 65535 else validCount * 2
    }

    override fun force() {
        
        if (_dirty) {
            metadata.validCount = _count
            metadata.version++
            metadata.force()
            _dirty = false
        }
    }

    override fun close() {

        metadata.close()
    }

    override fun clone(): MutableCanSetListLong {

        // _initVersion is fixed at construction. After any force() that bumped the version, this
        // returns a new instance over the same metadata.
        return if (_initVersion == metadata.version) this else MutableCanSetListLong(metadata)
    }
}
