/*
 * Streams query result rows as one JSON array through a Jackson generator wrapped around the
 * inherited outputWriter. Field writers are registered while state is 0 or 1, with measure writers
 * in the first slots and dimension writers after them. writeCore requires state 2 and has every
 * row writer emit its values between the array brackets. writeEnd flushes the generator before the
 * base class ends the output.
 */
package kd.bos.olapServer.query

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.io.SerializedString
import java.io.OutputStream
import java.io.Writer
import kd.bos.olapServer.selects.DimensionFieldWriter
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.selects.MeasureFieldWriter
import kd.bos.olapServer.shrek.dataSources.DimensionItem
import kd.bos.olapServer.shrek.dataSources.MeasureItem
import kd.bos.olapServer.shrek.dataSources.SelectMetaData
import kd.bos.olapServer.tools.JsonHelper

class QueryJsonWriter(selectMetadata: SelectMetaData, outputStream: OutputStream) : AbstractQueryJsonWriter<SelectMetaData, DimensionItem, MeasureItem>(selectMetadata, selectMetadata.Dimensions, selectMetadata.Measures, outputStream) {
    private val lineSeparator = System.getProperty("line.separator")

    /**
     * An empty root separator stops Jackson from inserting its default space between successive
     * root-level arrays, so each batch begins only with the raw line separator.
     */
    private val jsonGen: JsonGenerator = JsonHelper.defaultFactory.createGenerator(outputWriter as Writer).setRootValueSeparator(SerializedString(""))

    override fun writeCore() {
        require(state == 2)
        // The raw separator puts each batch's array on its own line in the output.
        jsonGen.writeRaw(lineSeparator)
        jsonGen.writeStartArray()
        rowWriters.forEach {
            it.write()
        }
        jsonGen.writeEndArray()
    }

    override fun addDimensionField(dimField: IDimensionSelectField) {
        require(state in 0 until 2)
        // The position comes from the dimension's order in the select metadata, not from the order
        // of addDimensionField calls.
        val index = getIndex(dimensions) { r -> dimField.name == r.name }
        val writer = DimensionFieldWriter(dimField, jsonGen)
        // Dimension slots follow all measure slots; for example, with 3 measures, the dimension at
        // position 1 goes to slot 4.
        writers[index + measures.size] = writer
        state = 1
    }

    override fun addMeasureField(meaField: IMeasureSelectField) {
        require(state in 0 until 2)
        val writer = MeasureFieldWriter(meaField, jsonGen)
        val index = getIndex(measures) { r -> meaField.name == r.name }
        writers[index] = writer
        state = 1
    }

    override fun writeEnd() {
        // Flushing first pushes generator-buffered text into outputWriter before the base class
        // finishes with it.
        jsonGen.flush()
        super.writeEnd()
    }
}
