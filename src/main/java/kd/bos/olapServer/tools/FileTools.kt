/*
 * Filesystem helpers that create, check and delete paths, pick an unused temporary directory under
 * a root, count numbered files, write text and move directory trees. The temporary-directory
 * search builds candidate names and hands each one to a synchronized check-and-create step. That
 * step locks the FileTools object.
 */
package kd.bos.olapServer.tools

import kd.bos.olapServer.common.Paths
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

object FileTools {
    /**
     * 创建文件或文件夹
     *
     * @param isfile true创建文件，false则创建文件夹
     * @return 是否创建成功
     */
    fun createFile(filePath: String, isfile: Boolean): Boolean {
        val f = File(filePath)
        if (isfile) {
            // Returns false if the file already exists.
            return f.createNewFile()
        }
        // mkdirs also creates missing parents, and returns false when the directory already
        // exists.
        return f.mkdirs()
    }

    /**
     * 判断文件或文件夹是否存在
     */
    fun isExist(filePath: String): Boolean {
        val f = File(filePath)
        return f.exists()
    }

    fun autoMakeDir(path: String) {
        val f = File(path)
        if (!f.exists()) {
            f.mkdirs()
        }
    }

    /**
     * 删除文件夹和内部文件
     */
    fun deleteDir(dir: File): Boolean {
        // Children are deleted depth-first. Any failed child marks the whole call as failed, so
        // the directory itself is kept, but the remaining siblings are still tried.
        var result = true
        if (dir.isDirectory) {
            val children = dir.list()
            val length = children.size
            for (i in 0..length - 1) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    result = false
                }
            }
        }
        // A plain file skips the loop and is deleted here directly.
        if (result) {
            return dir.delete()
        } else {
            return false
        }
    }

    // Tries numbered directory names; falls back to a random name after 10000 attempts
    internal fun getTempPath(rootPath: String): String {
        // The base name carries the current time to the millisecond.
        val dirName = "##tmp" + dateFormat.format(Date())
        var tmpDir = Paths.get(rootPath, dirName)
        var i = 0
        while (true) {
            val result = tmpDir.toString()
            if (createTempDir(result)) {
                return result
            }

            // Candidates run dirName, dirName1, dirName2 and so on. After 10000 numbered attempts
            // the loop gives up.
            tmpDir = Paths.get(rootPath, dirName + (++i).toString())
            if (i >= 10000) {
                break
            }
        }
        // The UUID path is only built here, not created.
        return Paths.get(rootPath, "##tmp" + UUID.randomUUID().toString()).toString()
    }

    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy.MM.dd HH.mm.ss.SSS")

    /**
     * Returns true only when the path did not exist before. It returns false when the path exists
     * or an exception is thrown.
     */
    @Synchronized
    private fun createTempDir(tmpDir: String): Boolean {
        try {
            val file = File(tmpDir)
            if (!file.exists()) {
                file.mkdir()
                return true
            }
        } catch (e: Exception) {
            return false
        }
        return false
    }

    internal fun getContainerCount(path: String, pre: String, suffix: String): Int {
        // Counts consecutive files pre.suffix, pre1.suffix, pre2.suffix and so on, stopping at the
        // first gap. For example, with a.dat and a1.dat present but a2.dat absent, the result is
        // 2. It is 0 if pre.suffix itself is missing.
        require(!pre.isEmpty() && !suffix.isEmpty())
        var count = 0
        var file = Paths.get(path, pre + '.' + suffix).toFile()
        while (file.exists() && file.isFile) {
            ++count
            file = Paths.get(path, pre + count + '.' + suffix).toFile()
        }
        return count
    }

    /**
     * Overwrites any existing file. An IOException is rethrown as the runtime exception Res builds
     * from fileToolsException_1.
     */
    fun writeToFile(contents: String, url: String): Boolean {
        try {
            FileWriter(url).use { writer ->
                writer.write(contents)
                writer.flush()
                return true
            }
        } catch (e: IOException) {
            throw Res.getRuntimeException(Res.fileToolsException_1, e, e.message)
        }
    }

    /**
     * Files are moved by rename and subdirectories recursively. Any file whose plain name is in
     * doNotMoveFileSet stays put at every depth. Failures throw only when isThrowException is set.
     */
    fun moveDir(sourceDir: File, targetDir: File, doNotMoveFileSet: Set<String>, isThrowException: Boolean = false) {
        require(sourceDir.exists() && sourceDir.isDirectory)
        require(!targetDir.exists() || targetDir.isDirectory)

        if (!targetDir.exists()) {
            // mkdir creates a single level, which works because each recursive call creates its
            // own target before descending.
            targetDir.mkdir()
        }

        sourceDir.listFiles()?.forEach { file ->
            val targetFile = File(Paths.get(targetDir.absolutePath.toString(), file.name).toString())
            if (file.isFile) {
                if (!doNotMoveFileSet.contains(file.name) && !file.renameTo(targetFile) && isThrowException) {
                    throw Res.getRuntimeException(Res.fileToolsException_2, file.name)
                }
            } else {
                FileTools.moveDir(file, targetFile, doNotMoveFileSet, isThrowException)
            }
        }

        // The source is removed only if it ends up empty. Folders still holding skipped files
        // remain, and so do their parents.
        if (sourceDir.listFiles()?.isEmpty() ?: false) {
            if (!sourceDir.delete() && isThrowException) {
                throw Res.getRuntimeException(Res.fileToolsException_3, sourceDir.name)
            }
        }
    }
}
