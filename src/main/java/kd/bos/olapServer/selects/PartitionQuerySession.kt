/*
 * Splits one cube query into per-partition query tasks. At construction the filter is optimized,
 * and a matching iterator walks the sub-cube workspaces that the filter reaches. Each workspace
 * with rows is wrapped in its own QuerySession and a PartitionConcurrentQueryTask with a
 * sequential index. Callers then pull tasks by index through the two getNext methods, which hand
 * out a task only when its tryEnter succeeds. lockTime adds up the lock times of all tasks, and
 * close closes each one.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.query.match.MatchCubeWorkspaceIterator
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.ModelOptimizer
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace

/**
 * 分区式IQuerySession
 *
 * 将cube的查询操作分解为多个子cube的操作 <代表类 [Cube]>
 *
 * @param cube 分区方案所在的cube
 * @param query cube的多维度查询条件，从外部进行赋值
 * @param subCubeWorkspaces 子cube存储内存，由外部根据[cube]进行准备
 **/
class PartitionQuerySession(val cube: Cube, val query: Query, subCubeWorkspaces: Array<PartitionCubeWorkspace>, val isParallel: Boolean) : IQuerySession {

    private val _cubeQueryPartitions: Array<PartitionConcurrentQueryTask>

    init {
        // The optimized filter is written back into the shared Query, so every per-partition
        // QuerySession built below sees the optimized form, and so does anyone else holding this
        // Query.
        query.filter = ModelOptimizer(query.filter).optimize()

        val matchPartitionQueryIterator = MatchCubeWorkspaceIterator(query.filter, cube, subCubeWorkspaces)

        val bufList = ArrayList<PartitionConcurrentQueryTask>()
        var index = 0
        while (matchPartitionQueryIterator.next()) {
            val subWorkspace = matchPartitionQueryIterator.curWorkspace
            val partitionFilter = matchPartitionQueryIterator.curFilter

            // Empty partitions get no task, so indexes stay dense. For example, if the second of
            // three matched workspaces has no rows, the other two get indexes 0 and 1.
            if (subWorkspace.rowCount > 0) {
                bufList += PartitionConcurrentQueryTask(
                    QuerySession(subWorkspace as AbstractCubeWorkspace, query, partitionFilter
                    ), index++, subWorkspace
                )
            }
        }
        _cubeQueryPartitions = bufList.toTypedArray()
    }

    /**
     * 【第一次遍历时】获取下一个可供查询的分区单元
     * 只返回可快速进入并成功锁定的分区
     *
     * @param currentIndex : Int ,当前已遍历到的分区序号
     * @return 返回下一个可供查询的分区编号, 返回null表示没有分区了
     **/
    internal fun getNextCubeQueryPartitionOnFirstLoop(currentIndex: Int): PartitionConcurrentQueryTask? {
        var i = currentIndex
        do {
            // The pre-increment starts the search after currentIndex, so passing -1 begins at the
            // first task. The search returns null once it runs past the last task.
            if (++i >= _cubeQueryPartitions.size) return null
            val selectedPartition = _cubeQueryPartitions[i]
            // Tasks that cannot be entered quickly are skipped rather than waited on, and a failed
            // tryEnter also moves on to the next index.
            if (!selectedPartition.canQuickEnter()) continue
            if (selectedPartition.tryEnter()) return selectedPartition
        } while (true)
    }

    /**
     * 获取下一个可供查询的分区单元
     * @param currentIndex : Int ,当前已遍历到的分区序号
     * @return 返回下一个可供查询的分区编号, 返回null表示没有分区了
     **/
    internal fun getNextCubeQueryPartition(currentIndex: Int): PartitionConcurrentQueryTask? {
        var i = currentIndex
        do {
            if (++i >= _cubeQueryPartitions.size) return null
            // Unlike the first-loop version, every remaining task is tried with tryEnter, with no
            // canQuickEnter check.
            if (_cubeQueryPartitions[i].tryEnter()) return _cubeQueryPartitions[i]
        } while (true)
    }

    // region IQuerySession

    override fun createReader(): IQueryReader = PartitionQueryReader(this)

    override val lockTime: Long get() {
        var result: Long = 0
        for (item in _cubeQueryPartitions) {
            result += item.lockTime
        }
        return result
    }

    override fun close() {
        for (item in _cubeQueryPartitions) {
            item.close()
        }
    }

    // endregion IQuerySession
}
