/*
 * Collects bytes in a caller-supplied array that is replaced by a larger copy when full, so a
 * small buffer can be reused for repeated serialization. Each write path reserves room through
 * ensureCapacity and grow, then advances _size. getArray and getSize expose the live array and the
 * count of valid bytes. The companion helpers pick a reusable array, let JSON, text or a callback
 * write into the stream, and wrap the filled prefix in a ByteBuffer without copying.
 */
package kd.bos.olapServer.tools

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

import kd.bos.olapServer.common.readByteArray

import java.io.OutputStreamWriter

/**
 * buf is written from index 0 whatever it held before; onFlush, when present, receives the array
 * and the current size on each flush.
 */
internal class RecycledByteArrayOutputStream(
        private var buf: ByteArray,
        private val onFlush: ((buf: ByteArray, size: Int) -> Unit)?
) : OutputStream() {
    /**
     * Count of valid bytes at the front of buf, and also the index of the next write.
     */
    private var _size = 0;

    /**
     * grow runs only when buf is shorter than minCapacity, so an array that is already large
     * enough is kept as is.
     */
    private fun ensureCapacity(minCapacity: Int) {
        // overflow-conscious code
        if (minCapacity - buf.size > 0)
            grow(minCapacity);
    }

    override fun write(b: Int) {
        ensureCapacity(_size + 1);
        buf[_size] = b.toByte();
        _size += 1;
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        // Rejects ranges outside b before any change, so a bad call leaves buf and _size
        // untouched; for example, b.size 10, off 8 and len 3 give 11 - 10 > 0 and throw.
        if ((off < 0) || (off > b.size) || (len < 0) ||
                ((off + len) - b.size > 0)) {
            throw IndexOutOfBoundsException();
        }
        ensureCapacity(_size + len);
        System.arraycopy(b, off, buf, _size, len);
        _size += len;
    }


    /**
     * Reserves room for the full len and reads straight into buf at _size; _size advances by the
     * count readByteArray returns, and only when that count is positive.
     */
    fun writeFrom(inputStream: InputStream, len: Int) {
        if (len < 0) throw IndexOutOfBoundsException();
        if (len > 0) {
            ensureCapacity(_size + len);
            val readSize = inputStream.readByteArray(buf, _size, len);
            if (readSize > 0) _size += readSize;
        }
    }
    /**
     * Increases the capacity to ensure that it can hold at least the
     * number of elements specified by the minimum capacity argument.
     *
     * @param minCapacity the desired minimum capacity
     */
    private fun grow(minCapacity: Int) {
        // overflow-conscious code
        val oldCapacity = buf.size;
        // Doubles the capacity but never goes below what is needed: a 4096-byte array asked to
        // hold 4097 becomes 8192, while one asked to hold 10000 becomes 10000.
        var newCapacity = oldCapacity shl 1;
        if (newCapacity - minCapacity < 0)
            newCapacity = minCapacity;
        if (newCapacity - MAX_ARRAY_SIZE > 0)
            newCapacity = hugeCapacity(minCapacity);
        // copyOf keeps the old bytes and zero-fills the rest; from here on buf refers to the new
        // array, not the one passed in.
        buf = buf.copyOf(newCapacity);
    }


    /**
     * Does not reset _size or clear buf, so repeated flushes report the accumulated bytes again;
     * with a null onFlush it does nothing.
     */
    override fun flush() {
        if (onFlush != null)
            onFlush.invoke(buf, _size)
    }

    /**
     * The array may be longer than the data; only the first getSize() bytes are valid.
     */
    fun getArray() = buf
    fun getSize() = _size
    companion object {
        private const val MAX_ARRAY_SIZE = Int.MAX_VALUE - 8

        /**
         * A negative minCapacity means the required size wrapped around and ends in
         * OutOfMemoryError; otherwise the result is Int.MAX_VALUE when more than MAX_ARRAY_SIZE is
         * needed, and MAX_ARRAY_SIZE when it is not.
         */
        private fun hugeCapacity(minCapacity: Int): Int {
            if (minCapacity < 0) // overflow
                throw OutOfMemoryError();
            return if (minCapacity > Integer.MAX_VALUE - 8)
                Integer.MAX_VALUE
            else
                Integer.MAX_VALUE - 8;
        }

        internal fun writeJson(cache: ByteBuffer?, value: Any): ByteBuffer {
            // A cache of at most 16K has its backing array reused (array() needs a heap buffer)
            // and overwritten from index 0; a larger or absent cache is replaced by a fresh 4K
            // array. The result wraps whichever array the stream ends with, which is a new one
            // once the data outgrew the first.
            val bytes = if (cache != null && cache.capacity() <= 16 * 1024 /*16k*/) cache.array() else ByteArray(4 * 1024)
            val stream = RecycledByteArrayOutputStream(bytes, null)
            JsonHelper.mapper.writeValue(stream, value)
            stream.flush()
            val buffer = ByteBuffer.wrap(stream.getArray(), 0, stream.getSize())
            return buffer
        }


        internal fun writeString(cache: ByteBuffer?, value: String): ByteBuffer {
            val bytes = if (cache != null && cache.capacity() <= 16 * 1024 /*16k*/) cache.array() else ByteArray(4 * 1024)
            val stream = RecycledByteArrayOutputStream(bytes, null)
            // The writer buffers encoded characters, so e.flush() must run before the size is
            // read, or trailing text would be missing.
            val e = OutputStreamWriter(stream, Charsets.UTF_8)
            e.write(value)
            e.flush()
            stream.flush()
            val buffer = ByteBuffer.wrap(stream.getArray(), 0, stream.getSize())
            return buffer
        }

        internal fun writeTo(cache: ByteBuffer?, write: (out: OutputStream) -> Unit): ByteBuffer {
            val bytes = if (cache != null && cache.capacity() <= 16 * 1024 /*16k*/) cache.array() else ByteArray(4 * 1024)
            val stream = RecycledByteArrayOutputStream(bytes, null)
            write(stream)
            stream.flush()
            val buffer = ByteBuffer.wrap(stream.getArray(), 0, stream.getSize())
            return buffer
        }

    }

}
