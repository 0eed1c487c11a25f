/*
 * Contract for a writer that emits query results as JSON, taking dimension and measure select
 * fields plus head, row and end writes.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField

interface IQueryJsonWriter {
    /**
     * 写Header
     */
    fun writeHead()

    /**
     * 写入一行
     */
    fun writeRow()

    fun writeEnd()

    fun addDimensionField(dimField: IDimensionSelectField)
    fun addMeasureField(meaField: IMeasureSelectField)
}
