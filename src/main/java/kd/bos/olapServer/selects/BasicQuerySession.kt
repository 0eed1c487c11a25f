/*
 * Prepares one query over a workspace and hands out readers that share a single
 * ConcurrentQueryTask. The task admits readers only until it is closed or any reader has exited.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.query.models.ModelOptimizer
import kd.bos.olapServer.storages.AbstractCubeWorkspace

class BasicQuerySession : IQuerySession {
    constructor(workspace: AbstractCubeWorkspace, query: Query, isParallel: Boolean) {
        this.query = query
        this.isParallel = isParallel

        // Rewrites the caller's Query filter in place before the QuerySession is built, so that
        // session sees the optimized filter.
        query.filter = ModelOptimizer(query.filter).optimize()

        _realQuerySession = run {
            val querySession = QuerySession(workspace, query)
            querySession
        }

        _queryTask = ConcurrentQueryTask(workspace)
    }

    private val _realQuerySession: QuerySession
    private val query: Query
    private val isParallel: Boolean
    private val _queryTask: ConcurrentQueryTask<AbstractCubeWorkspace>

    override fun createReader(): IQueryReader{
        // A refused entry yields an empty reader instead of blocking or throwing.
        return if (_queryTask.tryEnter())
            BasicQueryReader(_realQuerySession, _queryTask, isParallel)
        else
            EmptyQueryReader(query)
    }

    override fun close() {
        _queryTask.close()
    }

    override val lockTime: Long
        get() {
            // Sum of the nanoseconds each reader spent obtaining its read lock.
            return _queryTask.lockTime
        }
}
