/*
 * Checks how ArrayJsonReader turns JSON rows into typed values, one value per column type. Each
 * row goes through next() followed by read() into a reused array, and rows are collected until
 * either call answers false. Decimal columns keep values inside minDecimal..maxDecimal with at
 * most 15 fraction digits. Brackets, nesting and row length are checked, along with the value
 * types a string column accepts. With skipFirstBracket the reader takes the rows inside one outer
 * array instead.
 */
package kd.bos.olapServer.dataSources

import java.io.StringReader
import java.math.BigDecimal

import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.tools.Res
import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/**
 * ArrayJsonReader as SaveCommandExecutor reads save payloads: measures first, then one string
 * column per dimension.
 */
class ArrayJsonReaderTest {
    /**
     * Column 0 takes any value; column 1 takes "index:text" strings as IntStringPair, or plain
     * ints as back-references.
     */
    private val types = arrayOf(OlapDataTypes.`object`, OlapDataTypes.string)

    private fun rows(json: String, skipFirstBracket: Boolean = false): List<List<Any?>> {
        val reader = ArrayJsonReader(types, StringReader(json), skipFirstBracket = skipFirstBracket)
        val result = ArrayList<List<Any?>>()
        val values = arrayOfNulls<Any>(types.size)
        // values is reused for every row, so each row is copied with toList before the next read.
        while (reader.next() && reader.read(values)) result.add(values.toList())
        return result
    }

    /**
     * Answers the message of the RuntimeException the read must throw.
     */
    private fun refusal(json: String, skipFirstBracket: Boolean = false): String? =
        assertThrows(RuntimeException::class.java) { rows(json, skipFirstBracket) }.message

    @Test
    fun valuesOutsideTheDecimalRangeOrScaleAreRefused() {
        // 1.5 fits Decimal6f. 9.2E18 is beyond Decimal6f's range but within the reader's limits,
        // so it stays a BigDecimal. A whole number above Int range becomes a Long.
        assertEquals(listOf(listOf<Any?>(Decimal6f.valueOf("1.5"), 3), listOf<Any?>(BigDecimal("9.2E+18"), 4), listOf<Any?>(5_000_000_000L, 5)),
            rows("""[1.5, 3] [9.2E18, 4] [5000000000, 5]"""))

        // A range failure is message 8 wrapped in message 2 with the column index 0 and type name
        // "object".
        val outOfRange = Res.format(Res.ArrayJsonReaderException_8, ArrayJsonReader.minDecimal, ArrayJsonReader.maxDecimal, BigDecimal("1E+19"))
        assertEquals(Res.format(Res.ArrayJsonReaderException_2, 0, "object", outOfRange), refusal("""[1e19, 1]"""))
        // This value lies just below Long.MIN_VALUE, so it is refused with the same message.
        val tooSmall = Res.format(Res.ArrayJsonReaderException_8, ArrayJsonReader.minDecimal, ArrayJsonReader.maxDecimal, BigDecimal("-9223372036854775809.5"))
        assertEquals(Res.format(Res.ArrayJsonReaderException_2, 0, "object", tooSmall), refusal("""[-9223372036854775809.5, 1]"""))
        // Sixteen fraction digits exceed the limit of 15 named in the message.
        val scale = Res.format(Res.ArrayJsonReaderException_9, 15, BigDecimal("0.1234567890123456"))
        assertEquals(Res.format(Res.ArrayJsonReaderException_2, 0, "object", scale), refusal("""[0.1234567890123456, 1]"""))
    }

    @Test
    fun bracketsNestingAndRowLengthAreChecked() {
        // save.v3: rows follow one another with no outer array.
        assertEquals(listOf(listOf<Any?>("x", IntStringPair(2, "a")), listOf<Any?>(null, 7)), rows("[\"x\", \"2:a\"]\n[null, 7]"))
        // Empty input yields no rows rather than an error.
        assertEquals(listOf<List<Any?>>(), rows(""))

        // Without skipFirstBracket a row may not start with a nested array or an object.
        assertEquals(Res.format(Res.ArrayJsonReaderException_5), refusal("""[[1, 2]]"""))
        assertEquals(Res.format(Res.ArrayJsonReaderException_5), refusal("""{"dataValues": [1, 2]}"""))
        // A nested value and a short row give the same message, with arguments 2 and 1.
        assertEquals(Res.format(Res.ArrayJsonReaderException_1, 2, 1), refusal("""[1, [2]]"""))
        assertEquals(Res.format(Res.ArrayJsonReaderException_1, 2, 1), refusal("""[1]"""))
        assertEquals(Res.format(Res.ArrayJsonReaderException_4, 2), refusal("""[1, 2, 3]"""))
        // A string column refuses a boolean, and refuses a string that has no "index:" prefix.
        assertEquals(Res.format(Res.ArrayJsonReaderException_3, 1, "string"), refusal("""[1, true]"""))
        assertEquals(Res.format(Res.ArrayJsonReaderException_2, 1, "string", Res.format(Res.ArrayJsonReaderException_7, "12")), refusal("""[1, "12"]"""))
    }

    @Test
    fun skipFirstBracketReadsTheRowsOfADataValuesArray() {
        // save.v1/v2 payloads start after {"dataValues": and end at the array's own bracket.
        assertEquals(listOf(listOf<Any?>(1, 2), listOf<Any?>(true, IntStringPair(3, ""))),
            rows("""[[1, 2], [true, "3:"]]}""", skipFirstBracket = true))
        assertEquals(listOf<List<Any?>>(), rows("""[]}""", skipFirstBracket = true))
        assertEquals(listOf<List<Any?>>(), rows("", skipFirstBracket = true))

        // In this mode a flat row, an object, or a third level of nesting is refused.
        assertEquals(Res.format(Res.ArrayJsonReaderException_5), refusal("""[1, 2]""", skipFirstBracket = true))
        assertEquals(Res.format(Res.ArrayJsonReaderException_5), refusal("""{"a": [[1, 2]]}""", skipFirstBracket = true))
        assertEquals(Res.format(Res.ArrayJsonReaderException_5), refusal("""[[1, 2], [[3, 4]]]""", skipFirstBracket = true))
    }
}
