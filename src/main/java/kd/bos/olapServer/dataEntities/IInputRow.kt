/*
 * A writable row of dimension members and measure values, settable by name or by index, with
 * read-only key and value views.
 */
package kd.bos.olapServer.dataEntities

interface IInputRow {
    val keys: IDimensionKeys
    val values: IMeasureValues

    fun setDimensionValue(dimensionName: String, memberName: String)
    fun setDimensionValue(dimensionIndex: Int, memberIndex: Int)

    fun getDimensionName(dimensionIndex: Int): String
    fun getMemberName(dimensionIndex: Int): String
    fun getMeasureName(measureIndex: Int): String

    fun setMeasureValue(measureName: String, value: Any?)
}
