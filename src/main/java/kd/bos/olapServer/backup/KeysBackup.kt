/*
 * Backs up a cube's dimension keys by streaming each dimension's key column into its own temporary
 * file through a run-length writer, then exposing those files as FileBackup entries for manifest
 * and content output. The constructor creates one temp file, writer and FileBackup per dimension,
 * all sharing the same index. init copies rows while the cube read lock is held, flush pushes
 * buffered bytes out before the FileBackups are initialised, and close shuts the writers and
 * deletes the files. Rows are appended incrementally, so repeated copies write only rows not yet
 * written.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Encoder
import kd.bos.olapServer.backup.bigFile.RunLengthIntListWriter
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.ICubeDataLock
import kd.bos.olapServer.storages.selectors.ListIntSelector
import kd.bos.olapServer.storages.selectors.SelectorContext
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

class KeysBackup(private val cubeWorkspace: AbstractCubeWorkspace,
                 val dataLock: ICubeDataLock) : IBackupItem {

    private val _files:Array<File>
    private val writers:Array<RunLengthIntListWriter>
    private var _fileBackups:Array<FileBackup>
    override val fileCount: Int get()= _files.size

    init{
        val cube = cubeWorkspace.metadata
        val list = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(list)
        var safeFiles:Array<SafeFile>
        try {
            val count = cube.dimensions.count
            // Each SafeFile is registered in the list as it is created, so if a later
            // createTempFile fails, the catch closes the ones already made before rethrowing.
            safeFiles = Array(count) { resources.put(SafeFile(File.createTempFile(
                            "dim_${cube.dimensions[it].name}", ".tmp"))) }
        } catch (e: Exception) {
            list.forEach { it.close() }
            throw e
        }
        _files = safeFiles.map { it.file }.toTypedArray()
        writers = Array(_files.size){
            RunLengthIntListWriter(BufferedOutputStream(FileOutputStream(_files[it]))) }
        val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace)
        // Entry i stores temp file i under the partition key path as "<dimension name>.keys", so
        // file, writer and entry indices must stay aligned with dimension order.
        _fileBackups = Array(_files.size){ FileBackup(_files[it].absolutePath,
                BackupFileType.Keys, Paths.get(partitionKey, "${cube.dimensions[it].name}.keys").toString(),
                false)}
    }

    override fun check(context: SelectorContext) {

    }

    override fun writeManifest(stream: DataOutputStream) {
        _fileBackups.forEach { it.writeManifest(stream) }
    }

    override fun writeContent(encoder: Encoder, stream: DataOutputStream) {
        _fileBackups.forEach { it.writeContent(encoder, stream) }
    }

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        copyRowsToTempFile()
    }

    override fun close() {
        writers.forEach { it.close() }
        _files.forEach { it.delete() }
    }

    fun copyRowsToTempFile():Int{
        var rowCount = 0
        // The key lists are built under the read lock, but writing happens after it is released.
        // rowCount comes from the first dimension's list, and zipInt reads every list up to that
        // count, so each list must hold at least that many entries.
        var keysList = dataLock.readLock.use {
            val list = createKeysList()
            if(list.any()){
                rowCount = list.first().count
            }
            list
        }
        zipInt(keysList, rowCount)
        // Only lists that implement Closeable are closed, and only after all writer tasks have
        // finished with them.
        keysList.forEach { (it as? Closeable)?.close() }
        return rowCount
    }

    private fun createKeysList():Array<IImmutableListInt>{
        val provider = cubeWorkspace.dataStorage.byteBufferProvider
        val selector = ListIntSelector(provider, cubeWorkspace.createSelectorContext())
        val dimensions = cubeWorkspace.metadata.dimensions
        return Array(dimensions.count) { selector.getOrCreateImmutableListInt(dimensions[it]) }
    }

    private var _keyLastCount = 0
    private var _isFirstZipInt = true
    @Throws(InterruptedException::class, ExecutionException::class)
    private fun zipInt(keysList: Array<IImmutableListInt>, rowCount:Int) {
        require(keysList.size == writers.size)
        var newRowCount = rowCount
        // Only the first call rounds down. For example, 200000 rows become 196608 (3 × 65536),
        // leaving the last 3392 rows for a later call, which uses the full count.
        if (_isFirstZipInt) {
            _isFirstZipInt = false
            // On the first pass the row count is rounded down to a multiple of 65536
            newRowCount -= newRowCount % 65536
        }

        // Rows from _keyLastCount up to newRowCount are written by one task per dimension. get()
        // waits for each task and rethrows any task failure as ExecutionException, so
        // _keyLastCount only advances after every writer has succeeded.
        if (_keyLastCount < newRowCount) {
            val pool = Executors.newCachedThreadPool()
            keysList.mapIndexed { i,data ->
                        val writer = writers[i]
                        pool.submit({
                            for (j in _keyLastCount until newRowCount) {
                                writer.write(data[j])
                            }
                        })
                    }
                    .forEach { it.get() }
            pool.shutdown()
            _keyLastCount = newRowCount
        }
    }

    /**
     * Flushing first makes the temp files hold every written row before each FileBackup's init
     * runs.
     */
    fun flush(){
        writers.forEach { it.flush() }
        _fileBackups.forEach { it.init(mutableListOf())}
    }
}
