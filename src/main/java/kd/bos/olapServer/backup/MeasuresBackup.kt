/*
 * Groups the per-measure backups of a cube workspace. The constructor creates one child for each
 * measure according to its data type. init copies the key rows first, checks and flushes them,
 * then runs all measure copy tasks in parallel and checks the results in the same context.
 */
package kd.bos.olapServer.backup

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.selectors.SelectorContext

/// <summary>
/// 度量值备份项
/// </summary>
internal class MeasuresBackup constructor(
        private val keysItem: KeysBackup,
        private val cubeWorkspace: AbstractCubeWorkspace,
        rootPath: String) : DistributedBackup<IBackupItem>() {

    val cubeName: String

    init {
        val metadata = cubeWorkspace.metadata
        this.cubeName = metadata.name
        for (measure in metadata.measures) {
            // Any data type other than object or decimal throws NotSupportedException during
            // construction.
            val measureBackup = when (measure.dataType) {
                OlapDataTypes.`object` -> MeasureObjectBackup(this.cubeWorkspace, rootPath, measure)
                OlapDataTypes.decimal -> MeasureDecimalBackup(this.cubeWorkspace, rootPath, measure)
                else -> throw NotSupportedException()
            }
            registerProxy(measureBackup)
        }
    }

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        val checkContext = SelectorContext()
        val rowCount = keysItem.copyRowsToTempFile()
        // The keys row count is recorded first in the same context that the measure checks use.
        checkContext.checkRowCount(rowCount, "keys")
        keysItem.flush()
        val tasks = arrayListOf<() -> Unit>()
        // Child tasks are collected into a local list and run here, so every copy is finished
        // before check runs.
        super.init(tasks)
        // The call blocks until all tasks complete, and a failure in any task propagates out of
        // init.
        tasks.parallelStream().forEach { it.invoke() }
        this.check(checkContext)
    }
}
