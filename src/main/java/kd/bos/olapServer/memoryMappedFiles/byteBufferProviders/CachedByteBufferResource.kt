/*
 * Lazily borrows one ResourceCacheItem from the pool and serves head and content mappings from it.
 * It returns the item when releaseBuffer is given a head buffer. After that the resource is
 * closed, and getSource fails its require check.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

internal class CachedByteBufferResource(private val _pool: ByteBufferResourcePool) : IByteBufferResource {
    private var _source: ResourceCacheItem? = null;
    private var _isClosed = false;

    /**
     * The first call fixes the item, and later calls ignore headSize.
     */
    private fun getSource(headSize: Long): ResourceCacheItem {
        require(!_isClosed);
        if (_source != null) {
            return _source!!;
        }

        val source = _pool.getOrCreate(headSize);
        _source = source;
        return source;
    }

    override fun open(
            headSize: Long,
            fileType: String,
            initAction: (IByteBuffer) -> Unit,
            checkAction: (IByteBuffer) -> Unit
    ): IByteBuffer {
        val source = getSource(headSize);
        val buffer = source.mapFileHeadBuffer(headSize);
        initAction(buffer);
        return buffer;
    }

    override fun getIsReadonly(): Boolean {
        return false;
    }

    override val length: Long
        get() {
            // Reads 0 until an item has been borrowed or after it is returned.
            return _source?.validFileLength ?: 0;
        }

    override fun mapContentBuffer(position: Long, minSize: Long): IByteBuffer {
        return getSource(position).mapContentBuffer(position, minSize);
    }

    override fun force() {
        _source?.force();
    }

    /**
     * Closing only a content buffer keeps the item. A non-null head buffer returns the item to the
     * pool without closing that buffer.
     */
    override fun releaseBuffer(fileHeadBuffer: IByteBuffer?, contentBuffer: IByteBuffer?) {
        if (contentBuffer != null) {
            contentBuffer.close();
        }
        if (fileHeadBuffer != null) {
            close();
        }
    }

    private fun close() {
        if (_source != null) {
            _pool.release(_source)
            _source = null;
        }
        // Set even if no item was ever borrowed, so any later open or map throws
        // IllegalArgumentException.
        _isClosed = true;
    }

    override fun toString(): String {
        return "CachedByteBufferResource : ${_source}";
    }
}
