/*
 * Backs up the decimal-measure data of one cube partition. init counts the main data parts under
 * rootPath/cube/partition/measure and registers a file backup for each one. It also registers the
 * flags file, but only if main parts exist and the file is on disk. After the copies run, check
 * reads the temp copies and reports their row counts to the SelectorContext. check relies on the
 * temp paths that copying sets, so it must run after init's tasks have finished.
 */
package kd.bos.olapServer.backup

import java.io.File

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.ListBooleanMetadata
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListBoolean
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.selectors.SelectorContext

/// <summary>
/// 度量值备份项_decimal
/// </summary>
internal class MeasureDecimalBackup constructor(
        private val cubeWorkspace: AbstractCubeWorkspace,
        private val rootPath: String,
        private val measure: Measure) : DistributedBackup<IBackupItem>() {

    /// <summary> 主文件列表 </summary>
    private val _mainFiles = arrayListOf<FileBackup>()

    /// <summary> 标识文件 </summary>
    private var _flagFile: FileBackup? = null

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        val cubeName = cubeWorkspace.metadata.name
        val partitionKey = BackupConstant.getPartitionKey(cubeWorkspace)
        val path = Paths.get(rootPath, cubeName, partitionKey, measure.name).toString()
        val fileCount = BackupConstant.getFileCount(path, "main", "dat")
        // The range is empty when fileCount is 0, so no main files are registered.
        for (it in 0..fileCount - 1) {
            // The first part has no suffix: with fileCount 3 the names are main.dat, main1.dat and
            // main2.dat.
            val measureMain = FileBackup(cubeName, rootPath, Paths.get(partitionKey, measure.name, "main" + (if (it != 0) it.toString() else "") + ".dat").toString(), BackupFileType.MeasureMain)
            registerProxy(measureMain)
            _mainFiles.add(measureMain)
        }

        if (fileCount != 0) {
            val flagFile = Paths.get(partitionKey, measure.name, "flags.dat").toString()
            if (File(Paths.get(rootPath, cubeName, flagFile).toString()).exists()) {
                val measureFlag = FileBackup(cubeName, rootPath, flagFile, BackupFileType.OtherFile)
                registerProxy(measureFlag)
                _flagFile = measureFlag
            }
        }
        // The base init runs last so that every proxy registered above is included in the
        // scheduled tasks.
        super.init(parallelTasks)
    }

    override fun check(context: SelectorContext) {
        var mainRowCount = 0
        for (file in _mainFiles) {
            val tempFile = file.tempFilePath
            // A part without a temp copy adds nothing to the total.
            if (tempFile != null) {
                ListMetadata(tempFile, isReadonly = true).use { mainRowCount += it.count }
            }
        }
        // The rows of all main parts are summed and reported under the single name main.dat.
        context.checkRowCount(mainRowCount, measure.name + "/main.dat")
        var flagRowCount = 0
        val flagFile = this._flagFile
        if (flagFile != null) {
            val tempFile = flagFile.tempFilePath
            if (tempFile != null) {
                val listBooleanMetadata = ListBooleanMetadata(tempFile, isReadonly = true)
                // The flags are counted through the boolean-list wrapper, which is opened
                // read-only and closed by use.
                MutableCanSetListBoolean(listBooleanMetadata)
                        .use { flagRowCount = it.count }
            }
        }
        // When there is no flags file or no temp copy, a row count of 0 is still reported.
        context.checkRowCount(flagRowCount, measure.name + "/flags.dat")
    }

}
