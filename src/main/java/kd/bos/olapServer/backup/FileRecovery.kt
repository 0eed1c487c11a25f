/*
 * Restores one backed-up file under cubePath. The relative path read by BaseRecovery is split into
 * segments, and missing folders are created one level at a time. The decoded content is then
 * written to a file named by the last segment. Each step is canonicalized and must resolve inside
 * the cube folder.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder

import java.io.DataInputStream
import java.io.File

import kd.bos.olapServer.common.Paths

class FileRecovery(inputStream: DataInputStream,
                   private val cubePath: String, fileVersion: Int) : BaseRecovery(inputStream, fileVersion), IRecoveryItem {
    override fun recovery(decoder: Decoder) {
        val nodes = relativePath.splitPath()
        var baseFolder = Paths.get(cubePath)
        val rootFolder = baseFolder.toFile().canonicalFile
        // Every segment except the last is a folder. Each folder is checked before mkdir, so a
        // ".." segment cannot create folders outside the root.
        for (i in 0 until nodes.lastIndex) {
            baseFolder = Paths.get(baseFolder.toString(), nodes[i])
            requireInside(baseFolder.toFile(), rootFolder)
            baseFolder.toFile().run { if (!exists()) mkdir() }
        }
        // 拿到最后的 Path。
        val fileLoc = Paths.get(baseFolder.toString(), nodes.last())
        val target = requireInside(fileLoc.toFile(), rootFolder)
        // A path such as "a/.." canonicalizes to the root folder itself and is rejected here.
        require(target != rootFolder) { "Invalid relative path: $relativePath" }
        writeToFile(decoder, fileLoc.toFile())
    }

    private fun requireInside(file: File, rootFolder: File): File {
        val target = file.canonicalFile
        require(target.startsWith(rootFolder)) { "Invalid relative path: $relativePath" }
        return target
    }

    private fun String.splitPath(): Array<String> {
        val nodes = mutableListOf<String>()
        var folderStartsAt = 0
        // Splits on both '/' and '\\'. For example, "x/y\\z.dat" gives [x, y, z.dat].
        for ((ind, character) in this.withIndex()) {
            if (character == '/' || character == '\\') {
                // 非相邻。
                if (ind > folderStartsAt) {
                    val node = substring(folderStartsAt, ind)
                    nodes.add(node)
                    folderStartsAt = ind + 1
                }
            }
        }
        if (length > folderStartsAt)
            nodes.add(substring(folderStartsAt, length))
        return nodes.toTypedArray()
    }
}
