/*
 * Backs up the object-measure data of one cube partition, which is stored as paired index and heap
 * files. init counts the index parts and registers one index backup and one heap backup per count,
 * then lets the base class schedule them. check sums the row counts of the copied index files only
 * and reports the total to the SelectorContext.
 */
package kd.bos.olapServer.backup

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.selectors.SelectorContext

/// <summary>
/// 度量值备份-obj
/// </summary>
internal class MeasureObjectBackup constructor(
        private val cubeWorkspace: AbstractCubeWorkspace,
        private val rootPath: String,
        private val measure: Measure
) : DistributedBackup<IBackupItem>() {

    /// <summary> 索引文件列表 </summary>
    private val _indexFiles = arrayListOf<FileBackup>()

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        val cubeName = cubeWorkspace.metadata.name
        val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace)
        val path = Paths.get(rootPath, cubeName, partitionKey, measure.name).toString()
        val fileCount = BackupConstant.getFileCount(path, "index", "yxw")
        for (it in 0..fileCount - 1) {
            // The names follow the main-file scheme: with fileCount 2 the files are index.yxw and
            // index1.yxw.
            val measureIndex = FileBackup(cubeName, rootPath, Paths.get(partitionKey, measure.name, "index" + (if (it != 0) it.toString() else "") + ".yxw").toString(), BackupFileType.OtherFile)
            registerProxy(measureIndex)
            _indexFiles.add(measureIndex)
        }

        // The heap parts use the index part count and are not kept in a list, so check never reads
        // them.
        for (it in 0..fileCount - 1) {
            val measureHeap = FileBackup(cubeName, rootPath, Paths.get(partitionKey, measure.name, "heap" + (if (it != 0) it.toString() else "") + ".yxw").toString(), BackupFileType.OtherFile)
            registerProxy(measureHeap)
        }
        super.init(parallelTasks)
    }

    override fun check(context: SelectorContext) {
        var indexRowCount = 0
        for (file in this._indexFiles) {
            val tempFile = file.tempFilePath
            if (tempFile != null) {
                ListMetadata(tempFile, isReadonly = true).use { indexRowCount += it.count }
            }
        }
        // All index parts are reported together under the name index.yxw.
        context.checkRowCount(indexRowCount, measure.name + "/index.yxw")
    }
}
