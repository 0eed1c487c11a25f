/*
 * Contract for one part of a backup. init prepares the part and may queue copy tasks, check
 * validates it, writeManifest and writeContent emit the archive, and close releases what init
 * created.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder

import java.io.DataOutputStream

import kd.bos.olapServer.storages.selectors.SelectorContext

interface IBackupItem {
    val fileCount: Int
    fun init(parallelTasks: MutableList<() -> Unit>)
    fun check(context: SelectorContext)
    fun writeManifest(stream: DataOutputStream)
    fun writeContent(encoder: Encoder, stream: DataOutputStream)
    fun close()
}
