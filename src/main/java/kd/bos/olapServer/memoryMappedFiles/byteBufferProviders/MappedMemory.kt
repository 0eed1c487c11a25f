/*
 * Backs buffer views with one zeroed native allocation instead of a file, growing it with
 * reallocateMemory when a request ends past the current capacity. After a grow, update passes the
 * new address on to every registered buffer. When the last buffer unregisters, the memory is freed
 * and the next map starts a new allocation. map, freeMemory and unRegister all lock this object,
 * so growth and release are serialized.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

internal class MappedMemory(public val isReadOnly: Boolean) : IMappedResource {

    override fun map(position: Long, size: Long, byteOrder: ByteOrder): IByteBuffer {
        require(position >= 0)
        require(size >= 0)

        synchronized(this)
        {
            val capacity = position + size
            var database =_lastDatabase
            if(database===null || capacity > database.getCapacity())
            {
                var address = 0L
                val pa = Bits.jdkAdapter.isDirectMemoryPageAligned;
                val pageSize: Long = Bits.unsafe.pageSize().toLong()
                // Page-aligned direct memory reserves one extra page, and at least 1 byte is
                // allocated; e.g. map(100, 900) with 4096-byte pages gives 5096 bytes, and map(0,
                // 0) without alignment gives 1.
                val allocSize = Math.max(1L, capacity + if(pa) pageSize else 0L)
                if(database === null)
                {
                    address = Bits.unsafe.allocateMemory(allocSize)
                    Bits.unsafe. setMemory(address, allocSize, 0x0.toByte())
                    database = MappedMemoryDatabase(this.isReadOnly, address, allocSize)
                    _lastDatabase = database;
                }
                else
                {
                    address = Bits.unsafe.reallocateMemory(database.getAddress(), allocSize)
                    // Only the bytes added past the old capacity are zeroed, so existing data
                    // survives the move.
                    Bits.unsafe.setMemory(address + database.getCapacity(), allocSize - database.getCapacity(), 0x0.toByte());
                    database.update(address, allocSize)
                }
            }

            return database.create(position, size, byteOrder)
        }
    }

    override fun delete(){freeMemory()}

    override fun toString(): String {
        return "Memory(${this.capacity})"
    }

    private fun freeMemory()
    {
        synchronized(this)
        {
           val database = _lastDatabase;
           if(database !== null)
           {
               Bits.unsafe.freeMemory(database.getAddress())
               _lastDatabase = null
           }
        }
    }

    @Volatile private var _lastDatabase: MappedMemoryDatabase? = null

    public val capacity: Long
        get() = this._lastDatabase?.getCapacity() ?: 0

    override fun isFree(): Boolean{
            return _lastDatabase === null
    }

    private inner class MappedMemoryDatabase internal constructor(isReadOnly: Boolean, address: Long, capacity: Long) : MappedDatabase(isReadOnly) {
        private var _address: Long = 0L
        private var _capacity: Long = 0L

        override fun getAddress(): Long {
            return this._address
        }


        override fun getCapacity(): Long {
            return this._capacity
        }

        private val _buffers: MutableList<AbstractByteBuffer> = ArrayList<AbstractByteBuffer>()

        fun update(address: Long, capacity: Long){
            _address = address
            _capacity = capacity

            // Buffers are notified after the new address is stored, since reallocateMemory may
            // have moved the block.
            for (buffer in _buffers) {
                buffer.updateDatabase()
            }
        }

        override fun force() {}

        override fun register(byteBuffer: AbstractByteBuffer) {
            this._buffers.add(byteBuffer)
        }

        override fun unRegister(byteBuffer: AbstractByteBuffer) {
            synchronized(this@MappedMemory)
           {
               _buffers.remove(byteBuffer)

            // Freeing on the last release makes isFree true and capacity 0.
            if(this._buffers.size == 0)
            {
                this@MappedMemory.freeMemory()
            }
           }
        }

        init {
            this._address = address
            this._capacity = capacity
        }
    }
}
