/*
 * Restores a key file into a temp file instead of the cube folder. filePath creates the temp file
 * on first use, writeToTemp decodes into it, and close deletes it. The dimension and partition
 * names are derived from the relative path.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder

import java.io.Closeable
import java.io.DataInputStream
import java.io.File

import kd.bos.olapServer.common.Paths

class KeyFileRecovery(inputStream: DataInputStream, fileVersion: Int) : BaseRecovery(inputStream, fileVersion), Closeable {
    private var _tempFile: File? = null

    val filePath
        get() = _tempFile ?: run {
            val temp = File.createTempFile(relativePath, "")
            _tempFile = temp
            temp
        }

    fun writeToTemp(decoder: Decoder) {
        writeToFile(decoder, filePath)
    }

    val dimensionName: String
        get() = relativePath.substring(0, relativePath.length - 5)

    override fun close() {
        _tempFile?.delete()
    }

    /**
     * 获取分区名称。
     */
    val partitionName: String
        get() {
            val name = Paths.get(relativePath).parent
            return if (name != null) {
                name.toString()
            } else {
                // Fallback for when Paths.get finds no parent. A path like "p1\\x.key" splits on
                // '\\' to give "p1", and a path with no separator gives "".
                if (relativePath.contains(windowFileSplit))
                    relativePath.split(windowFileSplit)[0]
                else ""
            }
        }

    companion object {
        private const val windowFileSplit = '\\'
    }
}
