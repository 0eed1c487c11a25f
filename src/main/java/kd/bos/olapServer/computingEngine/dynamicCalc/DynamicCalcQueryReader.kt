/*
 * Exposes an IDynamicCalcReader as an IQueryReader. next only advances the reader, and each select
 * field reads the reader's current row whenever it is accessed instead of holding a copy. The
 * field collection is built on first access and cached. It holds one dimension field per query
 * dimension followed by one field for the first query measure. Closing is forwarded only when the
 * reader implements Closeable.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import java.io.Closeable

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.selects.IDimensionSelectFieldV1
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.ISelectFieldCollection
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.selects.SelectFieldCollection

internal class DynamicCalcQueryReader(private val query: Query, private val dynamicCalcReader: IDynamicCalcReader
        ) : IQueryReader {

    override val selectFields: ISelectFieldCollection
        get() = _selectFields ?: createSelectFields()

    override fun next(): Boolean = dynamicCalcReader.next()

    private fun createSelectFields(): ISelectFieldCollection {
        val fields = SelectFieldCollection()
        for (dimField in query.dimensions)
            fields.add(DimensionField(dynamicCalcReader, dimField))
        // Only the first measure is exposed, because the reader yields a single value per row.
        fields.add(MeasureField(dynamicCalcReader, query.measures[0]))
        return fields.also { _selectFields = it }
    }

    private var _selectFields: ISelectFieldCollection? = null

    private class DimensionField(
            private val reader: IDynamicCalcReader,
            override val dimension: Dimension
    ) : IDimensionSelectFieldV1 {
        /**
         * Reads this dimension's position from the reader's current key, so the value changes as
         * next advances.
         */
        override val current: Int
            get() = reader.currentDimensionKey[dimension.position]
        override val name: String
            get() = dimension.name
        /**
         * Builds a new array of all the dimension's members on every access.
         */
        override val outMembers: Array<Member>
            get() = Array(dimension.members.count) { dimension.members[it] }
    }

    private class MeasureField(
            private val reader: IDynamicCalcReader,
            val measure: Measure
    ) : IMeasureSelectField {
        override val current: Any?
            get() = reader.currentValue
        override val name: String
            get() = measure.name
    }

    override fun close() {
        (dynamicCalcReader as? Closeable)?.close()
    }
}
