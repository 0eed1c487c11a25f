package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ReadOnlyBufferException
import java.util.concurrent.atomic.AtomicBoolean

import sun.misc.Unsafe

/**
 * View of capacity bytes at offset inside a MappedDatabase. The view registers with the database
 * when created and unregisters once when closed; the last view to leave lets the database unmap or
 * free its memory.
 */
internal abstract class AbstractByteBuffer(val db: MappedDatabase, val offset: Long, final override val capacity: Long) : IByteBuffer {
    protected val unsafe: Unsafe = Bits.unsafe

    /**
     * Absolute address of byte 0 of this view; MappedMemory may move the block and then calls
     * updateDatabase.
     */
    @Volatile
    private var _address: Long = db.getAddress() + offset

    private val _closed = AtomicBoolean()

    init {
        require(offset >= 0 && capacity >= 0)
        // Registered here, so every created view must be closed before the database can release
        // its memory.
        db.register(this)
    }

    fun updateDatabase() {
        // Called after the block moves; every later ix uses the new address.
        _address = db.getAddress() + offset
    }

    protected fun ix(position: Long): Long = _address + position

    /**
     * Checks that size bytes from position lie inside this view and returns position.
     */
    protected fun checkIndex(position: Long, size: Long): Long {
        // Written as position > capacity - size so that position + size cannot overflow.
        if (position < 0 || size < 0 || position > capacity - size) {
            throw IndexOutOfBoundsException("position: $position, size: $size, capacity: $capacity")
        }
        return position
    }

    override fun getByte(position: Long): Byte {
        return unsafe.getByte(ix(checkIndex(position, 1)))
    }

    override fun getByteArray(position: Long, value: ByteArray) {
        getByteArray(position, value, 0, value.size)
    }

    override fun getByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        checkArray(value, offset, length)
        // A null base with an absolute address reads native memory; the array side is addressed
        // through the array base offset.
        unsafe.copyMemory(null, ix(checkIndex(position, length.toLong())), value, byteArrayOffset + offset, length.toLong())
    }

    override fun putByteArray(position: Long, value: ByteArray) {
        putByteArray(position, value, 0, value.size)
    }

    override fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        checkArray(value, offset, length)
        unsafe.copyMemory(value, byteArrayOffset + offset, null, ix(checkIndex(position, length.toLong())), length.toLong())
    }

    private fun checkArray(value: ByteArray, offset: Int, length: Int) {
        if (offset < 0 || length < 0 || offset > value.size - length) {
            throw IndexOutOfBoundsException("offset: $offset, length: $length, size: ${value.size}")
        }
    }

    override fun copy(position: Long, value: IByteBuffer) {
        copy(position, value, 0, value.capacity)
    }

    /**
     * Copies value[offset, offset + length) to this view at position; the bytes are copied as they
     * lie, so both views must use the same byte order. Overlapping ranges are copied correctly.
     */
    override fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long) {
        // The cast throws unless value is a view of this class hierarchy.
        val source = value as AbstractByteBuffer
        val from = source.ix(source.checkIndex(offset, length))
        unsafe.copyMemory(from, ix(checkIndex(position, length)), length)
    }

    override fun force() {
        db.force()
    }

    override fun clearData() {
        fill(0, capacity, 0)
    }

    override fun clearData(position: Long, size: Long) {
        fill(position, size, 0)
    }

    override fun fill(position: Long, size: Long, value: Byte) {
        // clearData goes through fill, so it is refused on a read-only database too.
        if (db.isReadOnly) {
            throw ReadOnlyBufferException()
        }
        unsafe.setMemory(ix(checkIndex(position, size)), size, value)
    }

    override fun close() {
        // compareAndSet makes a second or concurrent close skip unRegister, so each view leaves
        // the database once.
        if (_closed.compareAndSet(false, true)) {
            db.unRegister(this)
        }
    }

    override fun toString(): String {
        return "offset: $offset, capacity: $capacity, $db"
    }

    private companion object {
        val byteArrayOffset = Bits.unsafe.arrayBaseOffset(ByteArray::class.java).toLong()
    }
}
