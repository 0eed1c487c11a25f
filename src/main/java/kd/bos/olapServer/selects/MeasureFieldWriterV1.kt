/*
 * Appends a measure field's current value as text to a caller-supplied StringBuilder, wrapping
 * strings in single quotes and writing decimals through DecimalTools.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.tools.DecimalTools

import org.decimal4j.immutable.Decimal6f

class MeasureFieldWriterV1(override val field: IMeasureSelectField, val sb: StringBuilder) : ISelectFieldWriter {
    companion object {
        private const val SINGLEQUOTE = "'"
        private const val DOUBLEQUOTE = "\""
        private const val TRANSFERSINGLEQUOTE = "\\'"
        private const val TRANSFERDOUBLEQUOTE = "\\\""

        /**
         * Backslashes are escaped first so those added before quotes are not doubled; for example
         * a'b becomes a\'b.
         */
        private fun replaceQuotes(str: String): String {
            return str.replace("\\", "\\\\").replace(SINGLEQUOTE, TRANSFERSINGLEQUOTE).replace(DOUBLEQUOTE, TRANSFERDOUBLEQUOTE)
        }
    }


    override fun write() {
        val value = field.current
        when (value) {
            is Decimal6f -> with(DecimalTools) { value.toString(sb) }
            is String -> sb.append(SINGLEQUOTE).append(replaceQuotes(value)).append(SINGLEQUOTE)
            // Null is written as the bare text null; other types use toString.
            null -> sb.append("null")
            else -> sb.append(value.toString())
        }
    }
}
