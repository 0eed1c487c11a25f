/*
 * Backs up a single file. init records the file's length and can copy the file to a temp file.
 * writeManifest writes a header entry, writeContent LZMA-encodes the bytes, and close deletes the
 * copy. Call init first, then writeManifest, then writeContent, then close. The manifest length is
 * taken at init, and the content is read from the temp copy whenever one exists.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder

import java.io.BufferedInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.storages.selectors.SelectorContext

open class FileBackup(private val sourcePath: String,
                      private val fileType: BackupFileType,
                      private val relativePath: String,
                      private val copyToTempFolder: Boolean = true) : IBackupItem {
    /**
     * 路径转换为 UTF-8 字节数组之后的长度。
     */
    private val pathLength: Int get() = relativePath.toByteArray().size

    /**
     * 文件长度。在 init 时确定，此前为 -1。
     */
    private var _contentLength = -1L

    /**
     * 当前内容长度。
     */
    private val contentLength get() = _contentLength

    /**
     * 文件拷贝的临时文件。
     */
    private var _tmpFile: File? = null

    val tempFilePath
        get() = _tmpFile?.absolutePath

    constructor(cubeName: String, rootPath: String, relativePath: String, fileType: BackupFileType) :
            this(Paths.get(rootPath, cubeName, relativePath).toString(), fileType, relativePath, true)

    override val fileCount: Int get() = 1

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        val source = File(sourcePath)
        // The length is read before any copy is made. File.length() returns 0 for a missing file.
        _contentLength = source.length()
        if (copyToTempFolder) {
            val target = File.createTempFile("backupFile", ".tmp")
            _tmpFile = target
            // Metadata is copied at once. Other file types add their copy to parallelTasks, so the
            // caller must run those tasks before writeContent reads the temp file.
            if (fileType == BackupFileType.MetaData) {
                directCopy(source, target)
            } else parallelTasks.add { directCopy(source, target) }
        }
    }

    override fun check(context: SelectorContext) {}

    override fun writeManifest(stream: DataOutputStream) {
        val fileCode = fileType.value
        stream.writeByte(fileCode)
        // Fails if init was never called, because the length stays at -1.
        require(contentLength >= 0L)
        stream.writeLong(contentLength)
        // The entry layout is 1 type byte, an 8-byte length, a 4-byte count of the UTF-8 path
        // bytes, then the path itself. For "a/b.dat" that is 1+8+4+7 = 20 bytes.
        stream.writeInt(pathLength)
        stream.write(relativePath.toByteArray())
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        val file = (_tmpFile ?: File(sourcePath)).let { BufferedInputStream(FileInputStream(it)) }
        file.use {
            // The -1 sizes mean the input and output sizes are not given to the encoder, and no
            // progress callback is passed.
            encoder.Code(it, stream, -1, -1, null)
        }
    }

    override fun close() {
        _tmpFile?.delete()
    }

    /**
     * 直接复制文件。
     */
    private fun directCopy(sourceFile: File, targetFile: File) {
        FileOutputStream(targetFile).use { fos ->
            FileInputStream(sourceFile).use { fis ->
                val buffer = ByteArray(4096)
                var size = fis.read(buffer)
                while (size >= 0) {
                    fos.write(buffer, 0, size)
                    size = fis.read(buffer)
                }
            }
        }
    }
}
