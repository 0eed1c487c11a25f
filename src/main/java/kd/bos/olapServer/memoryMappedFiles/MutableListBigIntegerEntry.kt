/*
 * Stores BigInteger entries in fixed-size rows: a 4-byte hash code, a 4-byte next link, then
 * maxByteSize bytes of the value in big-endian two's complement, padded with its sign. One scratch
 * array is reused for every read and write. Rows cannot be updated once added.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer.common.NotSupportedException

class MutableListBigIntegerEntry(metadata: ListMetadata, maxByteSize: Int): AbstractMutableListEntryInRow<BigInteger, BigIntegerEntry>(metadata) {

    override val entryBytes
        get() =_entryBytes

    private val _valueCache  = ByteArray(maxByteSize)

    /**
     * This is declared after _valueCache so its size is known when the row width is computed. For
     * maxByteSize 16, a row is 24 bytes.
     */
    private val _entryBytes: Long = 8L + _valueCache.size

    override fun readCore(pos: Long, hashcode: Int, next: Int): BigIntegerEntry {
        buffer.getByteArray(pos + 8, _valueCache)

        return BigIntegerEntry(hashcode, next, BigInteger(_valueCache))
    }


    override fun getValue(index: Int): BigInteger {

        buffer.getByteArray(index * entryBytes + 8, _valueCache)
        return BigInteger(_valueCache)
    }

    override fun createEntry(key: BigInteger, hashcode: Int, next: Int): BigIntegerEntry {
        return BigIntegerEntry(hashcode, next, key)
    }


    override fun AddValue(pos: Long, value: BigIntegerEntry) {
        buffer.putInt(pos, value.hashCode)
        buffer.putInt(pos + 4, value.next)
        val byteArray = value.value.toByteArray()
        val valueBytes = _valueCache

        // A value wider than maxByteSize fails here after the hash and link have already been
        // written.
        require(valueBytes.size >= byteArray.size)

        // Right-aligns the value and sign-extends the left padding. Example with maxByteSize 4: -1
        // becomes FF FF FF FF, and 256 (bytes 01 00) becomes 00 00 01 00.
        var j = valueBytes.size-1
        for( i in byteArray.size-1 downTo 0){
            valueBytes[j] = byteArray[i]
            j-- }
        if(value.value.signum() < 0)
            valueBytes.fill(255.toByte(), 0,j + 1)
        else
            valueBytes.fill(0, 0,j + 1)

        buffer.putByteArray(pos + 8, valueBytes)
    }

    override fun UpdateValue(pos: Long, value: BigIntegerEntry) {
        throw NotSupportedException()
    }
}
