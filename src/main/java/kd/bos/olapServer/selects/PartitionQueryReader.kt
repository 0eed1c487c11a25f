/*
 * Streams query rows across partitions: each partition gets its own concurrent job and row
 * iterator, and when one iterator runs dry the reader exits that job and asks the session for
 * another partition. The select fields are proxies rebound to each new partition's columns, so
 * callers keep the same field objects. Partitions come first from the session's first-loop lookup,
 * then from the regular lookup once that yields nothing.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.storages.PartitionCubeWorkspace

internal class PartitionQueryReader(private val session: PartitionQuerySession) : IQueryReader {
    private var _currentPartitionJob: ConcurrentQueryJob<PartitionCubeWorkspace, PartitionConcurrentQueryTask>? = null
    private var _currentQueryIterator: IRowIndexIterator = IRowIndexIterator.Empty
    private val _selectFields: PartitionSelectFieldCollection = PartitionSelectFieldCollection(session.query)
    private var _isFirstLoopPartition = true

    override val selectFields: ISelectFieldCollection get() = _selectFields

    override fun next(): Boolean {
        // The empty starting iterator makes the first call go straight to a partition.
        return _currentQueryIterator.next() || nextPartitionCubeWorkspace()
    }

    private fun nextPartitionCubeWorkspace(): Boolean {
        while (true) {
            // Exits the finished partition's job and keeps its index for the next lookup; -1 when
            // no job is open.
            var currentPartitionIndex = _currentPartitionJob?.run {
                exit()
                task.index
            } ?: -1
            var nextCubePartition: PartitionConcurrentQueryTask? = null
            if (_isFirstLoopPartition) {
                nextCubePartition = session.getNextCubeQueryPartitionOnFirstLoop(currentPartitionIndex)
                // First loop is over, so the regular lookup receives -1, as on the very first
                // call.
                if (nextCubePartition == null) {
                    _isFirstLoopPartition = false
                    _currentPartitionJob = null
                    currentPartitionIndex = -1
                }
            }
            if (nextCubePartition == null) {
                nextCubePartition = session.getNextCubeQueryPartition(currentPartitionIndex)
                if (nextCubePartition == null)
                    break
            }


            val nextJob = ConcurrentQueryJob<PartitionCubeWorkspace, PartitionConcurrentQueryTask>(nextCubePartition)
            _currentPartitionJob = nextJob
            val res = nextJob.currentThreadResourceContainer

            val currentItr = if (session.isParallel) {
                nextCubePartition.querySession.buildForParallel(nextJob)
            } else {
                nextCubePartition.querySession.build(res)
            }

            // A partition whose iterator yields no row is skipped; fields are rebound only once a
            // row exists.
            if (currentItr.next()) {
                val fieldsBuilder = SelectFieldCollectionBuilder(res,
                        nextCubePartition.querySession.workspace.rowCount, currentItr)
                _selectFields.updateProxyField(nextCubePartition.cubeWorkspace, fieldsBuilder,
                        nextCubePartition.querySession)
                _currentQueryIterator = currentItr
                return true
            }
        }
        return false
    }

    override fun close() {
        // Closes only the job still open; it is null before any partition is reached.
        _currentPartitionJob?.close()
    }
}
