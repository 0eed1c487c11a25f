/*
 * Maintains a memory-mapped file split into a fixed header and a content region that starts right
 * after the header's last field. Construction opens the header through the byte resource, passing
 * initFile to write a fresh header (the type name as 2-byte chars, a type-version byte, a zero
 * long version) and checkFile to verify an existing one. The content buffer is mapped lazily and
 * remapped larger on demand, never shrinking, and getMinSize picks stepped growth sizes for
 * callers. close releases both buffers, after which header access throws
 * ClosedFileSystemException.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable
import java.nio.file.ClosedFileSystemException

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource
import kd.bos.olapServer.tools.Res

// 如果时readonly，初始化时不能有可写操作
abstract class AbstractMetadata(byteResource: IByteBufferResource, headItems: AbstractHeadFieldCollection) : Closeable {
    constructor(fileName: String, headItems: AbstractHeadFieldCollection, isReadonly: Boolean = false)
            : this(ByteBufferResource(fileName, isReadonly), headItems)

    open class AbstractHeadFieldCollection(val FileType: String) {
        // The type name takes two bytes per character from offset zero, so a 10-character name
        // fills bytes 0 to 19; the type-version byte and the 8-byte version field are chained
        // after it.
        val fileTypeField = FileHeadField(0L, FileType.length * 2, null)
        val fileTypeVersionField = fileTypeField.add(1)
        val versionField = fileTypeVersionField.add(8)
        // Subclasses override this to append header fields; its end is both the header size and
        // the content start.
        open val lastField: FileHeadField
            get() = versionField
    }

    private val _headItems = headItems
    private val _byteResource = byteResource;
    private var _headBuffer: IByteBuffer? = null
    private var _contentBuffer: IByteBuffer? = null
    private var lastTranId: Long = 0

    @Suppress("UNUSED_VARIABLE")
    @get:JvmName("getIsReadonly")
    val isReadonly get() = _byteResource.getIsReadonly()
    val fileType get() = _headItems.FileType
    open val fileTypeVersion: Byte
        get() = 1
    protected open fun checkFile(items: AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        var index: Long = items.fileTypeField.offset
        // Compares the stored name char by char; any mismatch means the file holds another type.
        for (c in fileType) {
            val c2 = fileHeadBuffer.getChar(index)
            if (c2 != c) {
                throw Res.getRuntimeException(Res.abstractMetadataException_1, fileType)
            }
            index += /*sizeof(Char)*/2
        }

        index = items.fileTypeVersionField.offset
        val fv = fileHeadBuffer.getByte(index)
        // A header written with a different type version is rejected, reporting the found and
        // expected bytes.
        if (fv != fileTypeVersion) {
            throw Res.getRuntimeException(Res.abstractMetadataException_2, fv, fileTypeVersion)
        }
    }

    protected open fun initFile(items: AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        var index = items.fileTypeField.offset
        // write file type
        for (c in fileType) {
            fileHeadBuffer.putChar(index, c)
            index += /*sizeof(Char)*/2
        }

        // write file type version
        index = items.fileTypeVersionField.offset
        fileHeadBuffer.putByte(index, fileTypeVersion)

        // write version
        index = items.versionField.offset
        // A new file starts at version zero.
        fileHeadBuffer.putLong(index, 0)
    }

    /**
     * Runs after the fields above, so the callbacks can use _headItems; if the resource calls them
     * during open, overrides of initFile, checkFile or fileTypeVersion run before subclass
     * properties are set and must not rely on them.
     */
    init {
        val headSize = headItems.lastField.end
        _headBuffer = byteResource.open(headSize, headItems.FileType, { buffer -> initFile(_headItems, buffer) }, { buffer -> checkFile(_headItems, buffer) })
    }

    // 格式编码类型验证通过时使用
    var version: Long
        get() = fileHeadBuffer.getLong(_headItems.versionField.offset)
        set(value) {
            fileHeadBuffer.putLong(_headItems.versionField.offset, value)
        }

    /**
     * Zero for an empty file, otherwise the bytes past the header, e.g. an 8192-byte file with a
     * 64-byte header gives 8128.
     */
    val contentSize get() = if (_byteResource.length == 0L) 0L else _byteResource.length - fileDataPosition

    protected open val fileDataPosition get() = _headItems.lastField.end

    protected val fileHeadBuffer: IByteBuffer get() = _headBuffer ?: throw ClosedFileSystemException()

    // auto extend
    private fun mapContentBuffer(minSize: Long): IByteBuffer {
        // don't shrink
        val oldBuffer = _contentBuffer
        // Reuse the current mapping while it is large enough, so a smaller request never shrinks
        // it.
        if (oldBuffer != null && oldBuffer.capacity >= minSize) {
            return oldBuffer;
        }

        val position = fileDataPosition
        // The new mapping is made before the old one is released, so if mapping fails the previous
        // buffer stays current.
        val newBuffer = _byteResource.mapContentBuffer(position, minSize)

        // release
        if (oldBuffer != null) {
            // 可能会保存buffer对象
            _byteResource.releaseBuffer(null, oldBuffer);
        }

        // set current buffer
        _contentBuffer = newBuffer

        return newBuffer
    }

    /**
     * Each read maps at least the current content size, reusing the existing mapping when it
     * already covers that.
     */
    val contentBuffer: IByteBuffer get() = mapContentBuffer(contentSize)
    fun resize(minSize: Int): IByteBuffer = resize(minSize.toLong())
    fun resize(minSize: Long): IByteBuffer = mapContentBuffer(minSize)

    // 要求entryBytes大于0
    fun getMinSize(rowCount: Int, entryBytes: Long): Int {
        if (rowCount < 0) {
            throw Res.getIndexOutOfBoundsException(Res.abstractMetadataException_3, rowCount)
        }
        require(entryBytes > 0)

        val startPos = this.fileDataPosition
        // Int times Long is computed as Long, so large row counts do not overflow here.
        var minByteSize = rowCount * entryBytes
        minByteSize += startPos
        // Sizes step through 4 KiB, 128 KiB, 1 MiB and 4 MiB, then double up to 64 MiB and add 64
        // MiB beyond; e.g. 10000 rows of 8 bytes plus the header stay under 128 KiB, so 131072
        // bytes are chosen.
        minByteSize = when {
            minByteSize < 1024 * 4L -> 1024 * 4L
            minByteSize < 1024 * 128L -> 1024 * 128L
            minByteSize < 1024 * 1024L -> 1024 * 1024L
            minByteSize < 1024 * 1024 * 4L -> 1024 * 1024 * 4L
            minByteSize < 1024 * 1024 * 64L -> Bits.roundTo4096(minByteSize * 2L)
            else -> Bits.roundTo4096(minByteSize + 1024 * 1024 * 64)
        }

        // Converts back to rows fitting after the header, e.g. (131072 - header) / 8, then clamps
        // to Int.MAX_VALUE.
        val newRowCount = (minByteSize - startPos) / entryBytes

        return if (newRowCount > Int.MAX_VALUE) Int.MAX_VALUE else newRowCount.toInt()
    }

    companion object {
        /**
         * Counts whole entries that fit in the buffer, clamped to Int.MAX_VALUE; a zero entryBytes
         * makes the division throw.
         */
        fun getCapacityFromByteBuffer(bufferCapacity: Long, entryBytes: Long): Int {
            val newCapacity = bufferCapacity / entryBytes
            return if (newCapacity >= Int.MAX_VALUE) Int.MAX_VALUE else newCapacity.toInt()
        }
    }

    @Suppress("UNUSED_VARIABLE")
    open fun force() {
        // Read-only resources reject force; writable ones do nothing at this level.
        if (_byteResource.getIsReadonly()) {
            throw NotSupportedException()
        }
        // default do nothing
    }

    override fun close() {
        // Both buffers are handed back in one call and cleared, so later header access throws.
        _byteResource.releaseBuffer(_headBuffer, _contentBuffer)
        _headBuffer = null
        _contentBuffer = null
    }

    override fun toString(): String {
        // default use class type string
        return "${this::class.java} : $_byteResource"
    }
}
