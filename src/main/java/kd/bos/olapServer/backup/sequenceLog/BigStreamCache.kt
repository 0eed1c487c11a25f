/*
 * Copies an input stream into the smallest store that holds it and returns a stream over the copy.
 * It tries a small per-thread buffer first, then a pooled 8 MB buffer, then a temporary file in
 * tempPath. Bytes already copied carry over to each next stage. The buffer or file in use is kept
 * until close returns it to the pools or deletes it, so the returned stream must be read before
 * close.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer

import kd.bos.olapServer.collections.LockFreeQueue
import kd.bos.olapServer.tools.RecycledByteArrayOutputStream

internal class BigStreamCache(private val tempPath: File) : Closeable {
    private var _tempFile: File? = null
    private var _inMemoryByteBuffer: ByteBuffer? = null

    fun tryGetInMemoryByteBuffer() = _inMemoryByteBuffer
    fun tryGetTempFile() = _tempFile

    /**
     * Each stage returns as soon as the data fit; a non-null result from write means the input
     * ended before the buffer filled.
     */
    fun copy(inputStream: InputStream): InputStream {
        val smallCache = InMemoryCache(getOrCreateByteBuffer())
        _inMemoryByteBuffer = smallCache.write(inputStream)
        if (_inMemoryByteBuffer != null)
            return smallCache.createStream()

        val bigCache = InMemoryCache(getOrCreateBigByteBuffer())
        bigCache.inMemoryStream.write(smallCache.byteArray)
        release(smallCache.byteBuffer)
        _inMemoryByteBuffer = bigCache.write(inputStream)
        if (_inMemoryByteBuffer != null)
            return bigCache.createStream()

        val tempFile = File.createTempFile("KDMDD", "Cache", tempPath)
        this._tempFile = tempFile
        FileOutputStream(tempFile).use {
            it.write(bigCache.byteArray)
            release(bigCache.byteBuffer)
            _inMemoryByteBuffer = null
            inputStream.copyTo(it)
        }
        return FileInputStream(tempFile)
    }

    private class InMemoryCache(val byteBuffer: ByteBuffer) {
        val byteArray = byteBuffer.array()
        val inMemoryStream = RecycledByteArrayOutputStream(byteArray, null)
        fun write(inputStream: InputStream): ByteBuffer? {
            inMemoryStream.writeFrom(inputStream, byteArray.size - inMemoryStream.getSize())
            val size = inMemoryStream.getSize()
            // A full buffer gives null, since the input may hold more bytes.
            return if (size < byteArray.size) ByteBuffer.wrap(byteArray, 0, size) else null
        }

        fun createStream(): InputStream = ByteArrayInputStream(byteArray, 0, inMemoryStream.getSize())
    }

    override fun close() {
        _inMemoryByteBuffer?.apply { release(this) }
        _tempFile?.delete()
        _inMemoryByteBuffer = null
        _tempFile = null
    }

    companion object {
        /**
         * Holds at most one released small array per thread; getOrCreateByteBuffer clears it on
         * taking it, so one array is never handed out twice.
         */
        private val byteBufferCache = ThreadLocal<ByteArray>()
        private const val MaxReleaseByteBufferSize = 16 * 1024
        private const val InitByteBufferSize = 1024

        fun getOrCreateByteBuffer(): ByteBuffer {
            val cache = byteBufferCache.get()?.apply { byteBufferCache.set(null) }
                ?: ByteArray(InitByteBufferSize)

            return ByteBuffer.wrap(cache)
        }

        fun release(value: ByteBuffer?) {
            val old = byteBufferCache.get()
            if (value != null) {
                value.limit(0)
                // ByteBuffer.wrap keeps the whole array as capacity. So a buffer under 16 KB is
                // kept here if it is larger than the cached one, and an 8 MB one goes back to the
                // shared queue; other sizes are dropped.
                if (value.capacity() < MaxReleaseByteBufferSize
                    && (old == null || old.size < value.capacity())
                ) {
                    byteBufferCache.set(value.array())
                } else if (value.capacity() == BigByteBufferSize)
                    bigByteBufferCache.push(value.array())
            }
        }

        private val bigByteBufferCache = LockFreeQueue<ByteArray>(4, true)
        private const val BigByteBufferSize = 8 * 1024 * 1024

        fun getOrCreateBigByteBuffer(): ByteBuffer {
            val cache = bigByteBufferCache.tryPop() ?: ByteArray(BigByteBufferSize)
            return ByteBuffer.wrap(cache)
        }
    }
}
