/*
 * List of Decimal6f values, each stored as its 8-byte unscaled long, so 1.5 is kept as 1500000.
 * Reads rebuild the value with valueOfUnscaled.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.ICloneable

import org.decimal4j.immutable.Decimal6f

internal class MutableListDecimal(metadata: ListMetadata)
    : AbstractMutableList<Decimal6f>(metadata), ICloneable<MutableListDecimal> {

    override val entryBytes: Long
        get() =  DecimalBytes

    override fun ReadValue(pos: Long): Decimal6f {
        return Decimal6f.valueOfUnscaled(buffer.getLong(pos))
    }



    override fun UpdateValue(pos: Long, value: Decimal6f) {

        buffer.putLong(pos, value.unscaledValue())
    }

    override fun AddValue(pos: Long, value: Decimal6f) {
        // Zero is not written on append, so the slot is left as the buffer already holds it.
        if (value != Decimal6f.ZERO) {
            buffer.putLong(pos, value.unscaledValue())
        }
    }

    override fun clone(): MutableListDecimal {

        // Always returns a fresh instance over the same metadata.
        return MutableListDecimal(metadata)
    }

    companion object {
        const val DecimalBytes = 8L
    }

}
