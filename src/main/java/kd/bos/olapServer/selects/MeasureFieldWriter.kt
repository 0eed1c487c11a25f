/*
 * Serializes a measure field's current value as one JSON token through a Jackson generator,
 * choosing the token type from the value's runtime class.
 */
package kd.bos.olapServer.selects

import com.fasterxml.jackson.core.JsonGenerator

import java.math.BigDecimal

import kd.bos.olapServer.tools.DecimalTools
import kd.bos.olapServer.tools.Res

import org.decimal4j.immutable.Decimal6f

class MeasureFieldWriter(override val field: IMeasureSelectField, private val jsonGen: JsonGenerator) : ISelectFieldWriter {
    /**
     * Scratch buffer reused by appendDecimal instead of allocating a builder per value.
     */
    private val sb: StringBuilder = StringBuilder()
    override fun write() {
        val value = field.current
        when (value) {
            is Decimal6f -> jsonGen.writeNumber(appendDecimal(value))
            is String -> jsonGen.writeString(value)
            is Int -> jsonGen.writeNumber(value)
            is BigDecimal -> jsonGen.writeNumber(value)
            is Long -> jsonGen.writeNumber(value)
            is Float -> jsonGen.writeNumber(value)
            is Double -> jsonGen.writeNumber(value)
            is Boolean -> jsonGen.writeBoolean(value)
            // Null becomes a JSON null; any unlisted type, such as a Short, throws a runtime
            // exception naming its class and value.
            null -> jsonGen.writeNull()
            else -> throw Res.getRuntimeException(Res.ValuePairException_1, value.javaClass, value)
        }
    }

    private fun appendDecimal(v: Decimal6f): String {
        // Clears the previous value's text before DecimalTools appends this one.
        sb.setLength(0)
        with(DecimalTools) { v.toString(sb) }
        return sb.toString()
    }
}
