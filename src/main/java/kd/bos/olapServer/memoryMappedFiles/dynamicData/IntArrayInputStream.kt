/*
 * Reads the layout that IntArrayOutputStream writes: a leading count, then that many big-endian
 * ints, iterated until count ints have been read.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.InputStream

class IntArrayInputStream(stream: InputStream) : IntIterator() {

    private val _reader: DataInputStream
    val size: Int
    val dataTypeFlag:Short
        get() = 2
    private var _readCount: Int = 0

    constructor(bytes:ByteArray) : this(ByteArrayInputStream(bytes))

    init {
        this._reader = DataInputStream(stream)
        // The count is read in the constructor, so an empty stream fails with EOFException here.
        size = _reader.readInt()
    }

    override fun nextInt(): Int {
        _readCount++
        return this._reader.readInt()
    }

    override fun hasNext(): Boolean = _readCount < size

    /**
     * Reads size ints regardless of any earlier nextInt calls, so call it only on a fresh stream.
     */
    fun toIntArray(): IntArray {
        val ints = IntArray(size) {
            this.nextInt()
        }
        return ints
    }
}
