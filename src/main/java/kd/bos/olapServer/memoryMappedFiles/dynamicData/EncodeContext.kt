/*
 * Supplies scratch byte arrays for encoding and decoding, keeping a 258-byte default and switching
 * to a new array only when a larger one is needed. current always names the array last handed out
 * or reported by a stream.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.OutputStream

import kd.bos.olapServer.tools.RecycledByteArrayOutputStream

class EncodeContext {
    private val _defaultByteArrayCache = ByteArray(256 + 2)
    private var _current: ByteArray = _defaultByteArrayCache
    var len: Int = 0

    val current: ByteArray
        get() = _current

    val byteArray: ByteArray
        get() {
            // Reading this property resets current to the default array, so later reads of current
            // see that array.
            _current = _defaultByteArrayCache
            return _current
        }

    fun getByteArray(len: Int): ByteArray {
        // Example: len 300 exceeds 258 and gets a fresh array; len 100 reuses the default.
        _current = if (len <= _defaultByteArrayCache.size) _defaultByteArrayCache else ByteArray(len)
        return _current
    }

    fun createStream(minCapacity: Int): OutputStream {
        return RecycledByteArrayOutputStream(
                getByteArray(minCapacity),
                { _buf, _len ->
                    _current = _buf
                    // When the stream calls back, it records its final buffer and length here, so
                    // the caller reads current and len after writing.
                    len = _len
                }
        )
    }
}
