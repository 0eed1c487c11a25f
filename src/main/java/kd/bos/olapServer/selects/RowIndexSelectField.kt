/*
 * Exposes the current position of a row-index iterator as a select field named __rowIndex__. The
 * value is read live on each access, so it follows the iterator as it advances.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.query.IRowIndexIterator

class RowIndexSelectField(private val rowIndexIterator: IRowIndexIterator) : ISelectField {

    override val name: String get() {
        return fieldName
    }

    val current: Int
        get() = rowIndexIterator.current

    override val currentValue: Any? get() {
        return current
    }

    companion object {
        /**
         * 默认name
         **/
        const val fieldName = "__rowIndex__"

        /**
         * A shared instance over IRowIndexIterator.Empty. PartitionSelectFieldCollection uses it
         * as the first target of its row-index proxy.
         */
        val emptyRowIndexSelectField = RowIndexSelectField(IRowIndexIterator.Empty)
    }
}
