/*
 * Reads query results row by row while holding the workspace read lock that its ConcurrentQueryJob
 * base takes at construction. It first builds the row index iterator, serially or in parallel. It
 * then builds one select field per dimension, one per measure, and optionally one for the row
 * index, all driven by that iterator. Exhausting the rows through next() closes the job, which
 * releases the lock and leaves the task.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.AbstractCubeWorkspace

class BasicQueryReader(
    val session: QuerySession,
    queryTask: ConcurrentQueryTask<AbstractCubeWorkspace>,
    isParallel: Boolean
) : ConcurrentQueryJob<AbstractCubeWorkspace, ConcurrentQueryTask<AbstractCubeWorkspace>>(queryTask), IQueryReader {

    /**
     * Declared before the init block, so Kotlin builds the iterator first; the field builder below
     * needs it.
     */
    private val queryRowIndexIterator: IRowIndexIterator = run {

        try {
            if (isParallel)
                session.buildForParallel(this)
            else
                session.build(currentThreadResourceContainer)
        } catch (ex: Exception) {
            // Closing the reader releases its read lock and task entry before rethrowing.
            close()
            throw ex
        }
    }

    override val selectFields: ISelectFieldCollection

    init {
        val list = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(list)
        val fields = SelectFieldCollection()

        try {
            // The reader itself is registered first, so a failure while building fields also
            // closes it through the cleanup loop below.
            resources.put(this)

            val builder = SelectFieldCollectionBuilder(
                currentThreadResourceContainer,
                session.workspace.rowCount,
                queryRowIndexIterator
            )

            val query = session.query

            query.dimensions.forEach {
                fields.add(builder.buildSelectField(it, session))
            }

            query.measures.forEach {
                fields.add(builder.buildSelectField(it))
            }

            if (query.includeRowIndexField) {
                fields.add(RowIndexSelectFieldProxy(0, builder.buildRowIndexSelectField()))
            }

        } catch (ex: Exception) {
            for (res in list) {
                res.close()
            }
            throw ex
        }

        selectFields = fields
    }

    override fun next(): Boolean {
        // When the iterator runs dry, exit() closes the job and returns false; close ignores later
        // calls.
        return queryRowIndexIterator.next() || exit()
    }
}
