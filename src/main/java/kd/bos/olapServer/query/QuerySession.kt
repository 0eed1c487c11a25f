/*
 * Holds the state for one query. It turns the filter into a QueryExecutionPlan sized by the
 * workspace row count and builds a row index iterator from it. While doing so it caches the
 * members chosen by each dimension filter. build makes a fresh plan on every call.
 * buildForParallel creates a single shared plan under double-checked locking. For workspaces under
 * 10,000,000 rows it evaluates the plan once into a shared iterator and gives each caller a locked
 * batch view of it; larger workspaces are built per thread. getDimensionFilterMembers returns null
 * until a build has run.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.computingEngine.batchTasks.IntBatchLockedResourceIterator
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.pools.TaskResourceContainer

class QuerySession(
        val workspace: AbstractCubeWorkspace,
        val query: Query,
        private val filter: Filter?
) {
    /**
     * The filter is taken from the query itself.
     */
    constructor(workspace: AbstractCubeWorkspace, query: Query) : this(workspace, query, query.filter) {
    }

    private val top: Long = query.top

    private val dimensionFilterMembersCache = HashMap<Dimension, Collection<Member>>()

    @Volatile
    private var _sharedQueryExecutionPlan: QueryExecutionPlan? = null

    private var _parallelSegmentLength = IntSpliterator.defaultSegmentLength

    @Volatile
    private var _sharedRowIndexItr: IRowIndexIterator? = null

    fun build(res: TaskResourceContainer): IRowIndexIterator {
        val plan = QueryExecutionPlan(workspace.rowCount, this.filter)
        val result = plan.build(res)
        buildSelectFields()
        return result
    }

    /**
     * 缓存过滤条件中各维度的过滤成员
     */
    private fun buildSelectFields() {
        val filter = this.filter
        when (filter) {
            is DimensionFilter -> {
                // Only a top-level DimensionFilter, or one directly under an AndFilter, is cached;
                // a later filter on the same dimension overwrites an earlier one.
                this.dimensionFilterMembersCache[filter.dimension] = filter.members
            }
            is AndFilter -> {
                filter.children.forEach {
                    if (it is DimensionFilter) {
                        this.dimensionFilterMembersCache[it.dimension] = it.members
                    }
                }
            }
        }
    }

    fun getDimensionFilterMembers(dimension: Dimension): Collection<Member>? {
        return this.dimensionFilterMembersCache[dimension]
    }

    var parallelSegmentLength: Int
        get() = this._parallelSegmentLength
        set(value) {
            require(value > 0) { "value error $value" }
            this._parallelSegmentLength = value
        }

    fun buildForParallel(resProvider: ITaskResourceContainerProvider): IRowIndexIterator {
        // The parallel path requires top to be zero.
        require(top == 0L) { "top value must equals zero." }
        // The volatile field is read once without the lock, then checked again inside it, so only
        // one thread creates the shared plan.
        val qp = this._sharedQueryExecutionPlan ?: synchronized(this) {
            var qp2 = this._sharedQueryExecutionPlan
            if (qp2 == null) {
                qp2 = QueryExecutionPlan(workspace.rowCount, filter)
                // The segment length is copied when the plan is created, so later changes to
                // parallelSegmentLength do not affect an existing shared plan.
                qp2.parallelSegmentLength = this._parallelSegmentLength
                buildSelectFields()
                if (workspace.rowCount < 1000_0000)
                {
                    val queryResContainer = resProvider.sharedResourceContainer
                    // This volatile write happens before the plan is published, so any thread that
                    // sees a non-null plan also sees this iterator.
                    this._sharedRowIndexItr = qp2.build(queryResContainer)
                }
                this._sharedQueryExecutionPlan = qp2
            }
            qp2
        }

        val sharedRowIndexItr = this._sharedRowIndexItr
        if (sharedRowIndexItr == null) {
            return qp.buildForParallel(resProvider.currentThreadResourceContainer)
        } else {
            // Every caller gets its own wrapper around the same shared iterator.
            return IntBatchLockedResourceIterator(sharedRowIndexItr)
        }
    }
}
