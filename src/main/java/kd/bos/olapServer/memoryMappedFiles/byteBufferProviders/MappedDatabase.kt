/*
 * Base for one mapped native region, exposing its address and capacity, buffer register and
 * unRegister hooks, and force; create wraps a range of the region in a buffer view.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

internal abstract class MappedDatabase(val isReadOnly: Boolean) {
    public abstract fun getAddress(): Long

    public abstract fun getCapacity(): Long

    public abstract fun register(byteBuffer: AbstractByteBuffer)

    public abstract fun unRegister(byteBuffer: AbstractByteBuffer)

    public fun create(position: Long, size: Long, byteOrder: ByteOrder): IByteBuffer {
        // Chooses among four view classes: read-only or mutable by isReadOnly, big-endian only for
        // BIG_ENDIAN and little-endian for any other order.
        return if (isReadOnly) {
            if (byteOrder == ByteOrder.BIG_ENDIAN) {
                ImmutableMappedByteBufferB(this, position, size)
            } else {
                ImmutableMappedByteBufferL(this, position, size)
            }
        } else {
            if (byteOrder == ByteOrder.BIG_ENDIAN) {
                MutableMappedByteBufferB(this, position, size)
            } else {
                MutableMappedByteBufferL(this, position, size)
            }
        }
    }

    public abstract fun force()

    override fun toString(): String {
        return "isReadOnly: ${this.isReadOnly}, capacity: ${this.getCapacity()}"
    }
}
