package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.File

/**
 * A file mapped through MappedFile: the head is mapped from offset 0 and the content after it.
 * A writer and a reader of the same file share one FileInfo, so the head is initialised once and
 * both see the same length.
 */
internal class ByteBufferResource(private val fileInfo: FileInfo, private val isReadonly: Boolean) : IByteBufferResource {
    constructor(fileName: String, isReadonly: Boolean) : this(FileInfo(File(fileName)), isReadonly)

    private val _mappedFile = MappedFile(fileInfo.file.path, isReadonly)

    @Volatile
    private var _headBuffer: IByteBuffer? = null

    fun exists(): Boolean {
        return fileInfo.exists()
    }

    /**
     * Maps the head; a file that was never initialised gets initAction, an existing one checkAction.
     * A read-only open of an existing empty file (a heap emptied by databaseDesensitization) cannot
     * map it, so it gets a head initialised in zeroed memory and reads as an empty file.
     */
    override fun open(
            headSize: Long,
            fileType: String,
            initAction: (IByteBuffer) -> Unit,
            checkAction: (IByteBuffer) -> Unit
    ): IByteBuffer {
        // An existing read-only file that is not inited was emptied, so there is nothing to map.
        val isEmpty = isReadonly && exists() && !fileInfo.isInited()
        val buffer = if (isEmpty) MappedMemory(false).map(0, headSize) else _mappedFile.map(0, headSize)
        try {
            if (!isReadonly) {
                // A writable mapping may have grown the file, so the cached length is dropped
                // before the head is checked.
                fileInfo.clearLengthCache()
            }
            if (isEmpty) {
                initAction(buffer)
            } else if (fileInfo.isInited()) {
                checkAction(buffer)
            } else {
                // Going through FileInfo keeps a reader and a writer that share it from both
                // initialising the head.
                fileInfo.init(initAction, buffer)
            }
        } catch (e: Throwable) {
            // The mapping is released on any failure, so a rejected head is never kept.
            buffer.close()
            throw e
        }
        // Kept only after the head is accepted; force flushes through it.
        _headBuffer = buffer
        return buffer
    }

    override fun getIsReadonly(): Boolean {
        return isReadonly
    }

    /**
     * Length of the file, head included; a writable mapping grows the file to a 4096 multiple.
     */
    override val length: Long
        get() = fileInfo.getLength()

    override fun mapContentBuffer(position: Long, minSize: Long): IByteBuffer {
        // A read-only empty file has no content to map (see open).
        val buffer = if (isReadonly && length == 0L) MappedMemory(true).map(position, minSize) else _mappedFile.map(position, minSize)
        if (!isReadonly) {
            // The mapping may have grown the file.
            fileInfo.clearLengthCache()
        }
        return buffer
    }

    override fun releaseBuffer(fileHeadBuffer: IByteBuffer?, contentBuffer: IByteBuffer?) {
        contentBuffer?.close()
        if (fileHeadBuffer != null) {
            fileHeadBuffer.close()
            // Cleared only when the released head is the current one, so releasing an older head
            // leaves a newer one to force.
            if (_headBuffer === fileHeadBuffer) {
                _headBuffer = null
            }
        }
    }

    override fun force() {
        // A read-only mapping has nothing to flush.
        if (!isReadonly) {
            _headBuffer?.force()
        }
    }

    override fun toString(): String {
        return "ByteBufferResource : ${_mappedFile}"
    }
}
