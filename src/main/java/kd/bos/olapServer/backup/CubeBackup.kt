/*
 * Builds a cube backup and streams it out. The constructor takes the metadata read lock and
 * registers backup items: each existing metadata file and cube.json, plus, for every non-empty
 * sub-workspace, a KeysBackup and a QueryLockBackupItem that wraps its MeasuresBackup under the
 * sub-workspace data lock. backup() must then run once: it takes the last committed transaction
 * id, lets the items init, drops the metadata lock and writes the archive. close() releases the
 * lock if it is still held and then the items, so callers construct, back up and close in that
 * order.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.OutputStream

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace

import kotlin.text.Charsets

/**
 * Backs up a cube to an output stream.
 *
 * @property workspace Backup workspace.
 * @property outputStream The output stream of the backup data.
 */
class CubeBackup(private val workspace: CubeWorkspace, private val outputStream: OutputStream, rootPath: String) :
    Closeable {
    private val items = DistributedBackup<IBackupItem>()
    private val cube: Cube = workspace.metadata
    /**
     * Held from construction; set to null once backup() releases it.
     */
    private var metadataReadLock: Closeable? = workspace.metadataLock.readLock

    init {
        try {
            // Add cube metadata. metadataReadLock stays open until backup() has initialized the items.
            val cubeName = cube.name
            for (metaFile in workspace.metadataStorage.fileNames) {
                val dbFile = Paths.get(rootPath, cubeName, metaFile).toFile()
                // Storage file names with no file on disk are skipped.
                if (dbFile.exists()) items.registerProxy(
                    FileBackup(
                        cubeName,
                        rootPath,
                        metaFile,
                        BackupFileType.MetaData
                    )
                )
            }
            //cube.json 元数据
            val jsonFile = File(Paths.get(rootPath, cubeName, "cube.json").toString())
            if (jsonFile.exists()) items.registerProxy(
                FileBackup(
                    cubeName,
                    rootPath,
                    "cube.json",
                    BackupFileType.MetaData
                )
            )
            // Add cube data
            if (cube.enabledPartition) {
                for (subWorkspace in workspace.subWorkspaces) {
                    val basicWorkspace = subWorkspace
                    // Sub-workspaces with no rows add no items.
                    if (basicWorkspace.rowCount > 0) {
                        val dataLock = basicWorkspace.dataLock
                        val keyItem = KeysBackup(basicWorkspace, dataLock)
                        var queryLockItem: QueryLockBackupItem
                        var measureItem: MeasuresBackup? = null
                        measureItem = MeasuresBackup(keyItem, basicWorkspace, rootPath)
                        items.registerProxy(keyItem)
                        // The measure item is registered only through this wrapper, which also
                        // carries the data lock.
                        queryLockItem = QueryLockBackupItem(measureItem, dataLock)
                        items.registerProxy(queryLockItem)
                    }
                }
            } else {
                // Without partitions, only the first sub-workspace is backed up.
                val basicWorkspace = workspace.subWorkspaces.next()
                if (basicWorkspace.rowCount > 0) {
                    val dataLock = basicWorkspace.dataLock
                    val keyItem = KeysBackup(basicWorkspace, dataLock)
                    items.registerProxy(keyItem)
                    var queryLockItem: QueryLockBackupItem
                    var measureItem: MeasuresBackup? = null
                    measureItem = MeasuresBackup(keyItem, basicWorkspace, rootPath)
                    queryLockItem = QueryLockBackupItem(measureItem, dataLock)
                    items.registerProxy(queryLockItem)
                }
            }
        } catch (ex: Exception) { // If any exception is thrown in the constructor, we must close the instance.
            // Releases the metadata lock and any registered items before rethrowing.
            this.close()
            throw ex
        }
    }

    fun backup() {
        //Version 1 : When recovering files, each child file header records the same data length (data length high + data length low).
        //Version 2 : When recovering files, each child file header only records the data length (long type data length) once.
        val tasks: MutableList<BackupTask> = ArrayList<BackupTask>()
        // Read before items.init, so the written version is the committed id seen while the
        // metadata lock is still held.
        var version = workspace.transactionManager.lastCommittedTransactionId
        items.init(tasks)
        if (metadataReadLock != null) {
            metadataReadLock!!.close()
            metadataReadLock = null
        }
        write(version)
    }

    private fun write(version: Long) {
        val stream = DataOutputStream(BufferedOutputStream(outputStream))
        // Partitioned cubes get the v4 header and others get v3; recovery reads a single long
        // content length for both.
        if (cube.enabledPartition) stream.write(BackupConstant.backupFileHeader_v4.toByteArray(Charsets.UTF_8))
        else stream.write(BackupConstant.backupFileHeader_v3.toByteArray(Charsets.UTF_8))
        stream.writeLong(version)
        // Layout so far: header text, version as a long, file count as an int, then the manifest.
        stream.writeInt(items.fileCount)
        items.writeManifest(stream)

        // Compress content
        val encoder = SevenZip.Compression.LZMA.Encoder()
        encoder.SetNumFastBytes(5)
        // The properties go first so a reader can set up the LZMA decoder before the compressed
        // content.
        encoder.WriteCoderProperties(stream)

        items.writeContent(encoder, stream)

        // Flushed but not closed; the underlying stream stays open for the caller.
        stream.flush()
    }

    @Override
    override fun close() {
        if (metadataReadLock != null) {
            metadataReadLock!!.close()
        }
        items.close()
    }
}
