/*
 * Reader for a query that yields no rows: it still builds the query's field list from empty
 * placeholders, so callers can read column names, while next always returns false.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure

internal class EmptyQueryReader(query: Query) : IQueryReader {
    private val _fields: ISelectFieldCollection

    init {
        val fields = SelectFieldCollection()
        for (dimField in query.dimensions) {
            fields.add(EmptyDimensionSelectField(dimField))
        }
        for (meaField in query.measures) {
            fields.add(EmptyMeasureSelectField(meaField.name))
        }
        if (query.includeRowIndexField) {
            fields.add(RowIndexSelectFieldProxy(0, RowIndexSelectField.emptyRowIndexSelectField))
        }
        _fields = fields
    }

    override val selectFields: ISelectFieldCollection get() = _fields

    /**
     * With no rows, a caller that reads field values only after next returns true never reaches
     * the placeholders.
     */
    override operator fun next(): Boolean = false

    override fun close() {
    }
}
