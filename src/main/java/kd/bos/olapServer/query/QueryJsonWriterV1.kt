/*
 * Writes query result rows as JSON text by hand rather than through a generator. The field writers
 * and writeCore share one StringBuilder. writeCore appends a line break and an opening bracket,
 * has each row writer append its values with commas between them, then sends the whole buffer to
 * outputWriter in a single write. The slot layout matches the generator-based writer: measures
 * first, then dimensions offset by the measure count.
 */
package kd.bos.olapServer.query

import java.io.OutputStream
import kd.bos.olapServer.selects.DimensionFieldWriterV1
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.MeasureFieldWriterV1
import kd.bos.olapServer.shrek.dataSources.DimensionItemV1
import kd.bos.olapServer.shrek.dataSources.SelectMetaDataV1

class QueryJsonWriterV1(selectMetadata: SelectMetaDataV1, outputStream: OutputStream) : AbstractQueryJsonWriter<SelectMetaDataV1, DimensionItemV1, String>(selectMetadata, selectMetadata.dimensions, selectMetadata.measures, outputStream) {
    private val sb = StringBuilder()

    override fun writeCore() {
        require(state == 2)
        sb.appendln().append("[")
        val ws = rowWriters
        // The first writer is called before the loop so that commas go only between values, never
        // before the first one.
        ws[0].write()
        val length = writers.size
        for (i in 1 until length) {
            sb.append(",")
            ws[i].write()
        }
        sb.append("]")
        outputWriter.write(sb.toString())
        // Clearing the buffer lets the next batch start empty while reusing the buffer's capacity.
        sb.setLength(0);
    }

    override fun addDimensionField(dimField: IDimensionSelectField) {
        require(state in 0 until 2)
        val writer = DimensionFieldWriterV1(dimField, sb)
        val index = getIndex(dimensions) { r -> dimField.name == r.name }
        // With 2 measures, the dimension at position 0 lands in slot 2.
        writers[index + measures.size] = writer
        state = 1
    }

    override fun addMeasureField(meaField: IMeasureSelectField) {
        require(state in 0 until 2)
        val writer = MeasureFieldWriterV1(meaField, sb)
        // In this metadata the measures are plain names, so a direct indexOf lookup replaces the
        // predicate search.
        val index = measures.indexOf(meaField.name)
        writers[index] = writer
        state = 1
    }
}
