/*
 * Wraps another reader and stops after top rows, passing its fields through and closing the parent
 * on close; top must be positive.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.ISelectFieldCollection

class TopRowQueryReader(private val parent: IQueryReader, private val top: Long) : IQueryReader {

    init {
        require(top > 0) { "top value must equals or more than zero" }
    }

    private var outputRowCount = 0

    override val selectFields: ISelectFieldCollection
        get() = parent.selectFields

    override operator fun next(): Boolean {
        // The count is checked first, so the parent is not advanced once the limit is reached.
        if (outputRowCount < top && parent.next()) {
            ++outputRowCount
            return true
        }
        return false
    }

    override fun close() {
        parent.close()
    }
}
