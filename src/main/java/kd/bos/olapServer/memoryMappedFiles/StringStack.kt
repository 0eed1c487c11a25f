/*
 * Stores strings in the stack's content buffer as a 7-bit encoded length prefix followed by UTF-8
 * bytes. Reading decodes the prefix first and then copies the bytes through a small reusable
 * scratch array.
 */
package kd.bos.olapServer.memoryMappedFiles

class StringStack(metadata: StackMetadata) : BaseStack<String>(metadata) {
    private var _bytesCache: ByteArray? = null
    override fun addCore(position: Long, value: String): Long {
        var pos = position
        val bytes = value.toByteArray(Charsets.UTF_8)
        // Five extra bytes cover the longest 7-bit encoding of a 32-bit length.
        resize(pos + bytes.size + 5)
        pos = write7BitEncodedInt(pos, bytes.size)
        contentBuffer.putByteArray(pos, bytes)
        // For example, a 6-byte UTF-8 string with a 1-byte prefix returns position + 7.
        return pos + bytes.size
    }

    override fun getCore(position: Long): Pair<String, Long> {
        val lengthResult = Read7BitEncodedInt(position)
        val length = lengthResult.component1()
        val curPosition = lengthResult.component2()

        var bytes: ByteArray?
        bytes = _bytesCache
        // The cache is emptied while it is in use and kept afterwards only if it is under 256
        // bytes, so large arrays are not held.
        _bytesCache = null
        if (bytes == null ||length > bytes.size) {
            bytes = ByteArray(length)
        }

        contentBuffer.getByteArray(curPosition, bytes, 0, length)
        val string = String(bytes, 0, length, Charsets.UTF_8)

        if (bytes.size < 256) {
            _bytesCache = bytes
        }

        // The second value is the total bytes consumed, prefix plus payload.
        return string to (curPosition - position + length)
    }
}
