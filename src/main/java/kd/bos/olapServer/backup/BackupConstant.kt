/*
 * Shared helpers for backup files: header strings per format version, a counter for numbered file
 * series, a close wrapper for metadata that tolerates null, and the partition key of a workspace.
 */
package kd.bos.olapServer.backup

import java.nio.file.Files

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace

object BackupConstant {
    private const val backupFileHeader: String = "Kingdee Shrek backup v"
    const val backupFileHeader_v1 = backupFileHeader + "1"
    /**
     * The prefix length plus one version digit, so it fits every header from v1 to v4.
     */
    const val fileHeaderLen = backupFileHeader.length + 1
    val backupFileHeader_v2 = backupFileHeader + "2"
    val backupFileHeader_v3 = backupFileHeader + "3"
    val backupFileHeader_v4 = backupFileHeader + "4"
    /**
     * Counts prefix.ext, then prefix1.ext, prefix2.ext and so on until the first gap; a, a1 and a2
     * present gives 3, and a missing base file gives 0.
     */
    fun getFileCount(path: String, prefix: String, extension: String): Int {
        var count = 0
        if (!Files.exists(Paths.get(path, "$prefix.$extension"))) {
            return count
        }
        count++

        while (true) {
            val newPath = Paths.get(path, prefix + count + "." + extension)
            if (!Files.exists(newPath)) {
                break;
            }
            count++
        }

        return count
    }

    /**
     * Runs block, then closes a non-null receiver; if block threw, a failure in close is swallowed
     * so the first exception reaches the caller.
     */
    internal inline fun <T : AbstractMetadata?, R> T.use(block: (T) -> R): R {
        var exception: Throwable? = null
        try {
            return block(this)
        } catch (e: Throwable) {
            exception = e
            throw e
        } finally {
            when {
                this == null -> {}
                exception == null -> close()
                else ->
                    try {
                        close()
                    } catch (closeException: Throwable) {
                        // the exception from block takes precedence
                    }
            }
        }
    }

    /**
     * Workspaces without partitions get an empty key.
     */
    fun getPartitionKey(workspace: AbstractCubeWorkspace): String =
        if (workspace is PartitionCubeWorkspace) workspace.partitionItem.key else ""
}
