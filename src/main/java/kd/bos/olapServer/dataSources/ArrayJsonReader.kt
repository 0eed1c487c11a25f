/*
 * Reads a JSON stream of rows, where each row is an array of scalar values, and converts each
 * value by its column's OlapDataTypes into the caller's array. The caller alternates next() and
 * read(): next() moves the parser to the first value of the next row, and read() converts that row
 * and checks that it ends. With skipFirstBracket, the rows sit inside one outer array, and the ']'
 * closing it ends the stream. The clientVersion picks one set of converters, which differ only in
 * how string columns are read.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import java.io.Reader
import java.math.BigDecimal
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils
import org.decimal4j.immutable.Decimal6f

class ArrayJsonReader(
    private val arrayTypes: Array<OlapDataTypes>,
    reader: Reader,
    clientVersion: Int = 3,
    private val skipFirstBracket: Boolean = false
) {
    /**
     * One converter per column, in the same order as arrayTypes, picked in init by clientVersion.
     */
    @Suppress("JoinDeclarationAndAssignment")
    private val converters: Array<TypeConverter>
    private val parser: JsonParser = JsonHelper.defaultFactory.createParser(reader)

    /**
     * Set by next() to the first scalar of the current row, or to null once no row is left; read()
     * starts from this token, so each read() must follow exactly one next().
     */
    private var _currentToken: JsonToken? = null

    // The outer '[' of a {"dataValues":[[...],[...]]} payload is consumed once, before the first row.
    private var _firstBracketPending = skipFirstBracket

    companion object {
        /**
         * Long bounds, used here only as arguments of the out-of-range message.
         */
        val maxDecimal = BigDecimal(Long.MAX_VALUE)
        val minDecimal = BigDecimal(Long.MIN_VALUE)
        private const val MaxScale = 15

        /**
         * Rejects any value that OperateUtils.isInScope refuses, and any value with more than 15
         * fraction digits; for example, 1.0000000000000001 has scale 16 and throws.
         */
        private fun checkInScope(value: BigDecimal) {
            if (!OperateUtils.isInScope(value))
                throw Res.getNotSupportedException(
                    Res.ArrayJsonReaderException_8,
                    minDecimal,
                    maxDecimal,
                    value
                )
            if (value.scale() > MaxScale) {
                throw Res.getNotSupportedException(Res.ArrayJsonReaderException_9, MaxScale, value)
            }
        }
    }

    init {
        // Version 1 or 3 picks the converter set; any other clientVersion throws, and a column
        // type without a converter throws NotSupportedException.
        converters = Array(arrayTypes.size) {
            when (clientVersion) {
                1 -> TypeConverter.getConverterV1(arrayTypes[it])
                3 -> TypeConverter.getConverter(arrayTypes[it])
                else -> throw RuntimeException()
            }
        }
    }

    /**
     * Returns false when the input has no further row; otherwise the parser rests on the row's
     * first value.
     */
    operator fun next(): Boolean {
        val token = moveToFirstElement()
        _currentToken = token
        return token != null
    }

    /**
     * Fills values by position and returns true once the row's closing ']' is reached. For types
     * [int32, decimal] and the row [5, "1.25"], index 0 yields 5, index 1 yields Decimal6f 1.25,
     * and the next token is END_ARRAY, so the result is true.
     */
    fun read(values: Array<Any?>): Boolean {
        require(values.size == arrayTypes.size)

        var token = _currentToken
        if (token == null) return false
        for (index in arrayTypes.indices) {
            // A non-scalar token here, such as ']', means the row has fewer values than arrayTypes
            // has columns.
            if (token == null || !token.isScalarValue) {
                throw Res.getRuntimeException(
                    Res.ArrayJsonReaderException_1,
                    arrayTypes.size,
                    index
                )
            }
            val converter = converters[index]
            // A token is accepted if its id equals tokenId or isSupportToken allows it, so the
            // tokenId covers float tokens for decimal and object columns even though their
            // isSupportToken omits them.
            if (token.id() == converter.tokenId || converter.isSupportToken(token)) {
                try {
                    values[index] = converter.convert(parser)
                } catch (ex: Exception) {
                    throw Res.getRuntimeException(
                        Res.ArrayJsonReaderException_2,
                        ex,
                        index,
                        converter.typeName,
                        ex.message
                    )
                }
            } else {
                // JSON null matches no converter and is stored as null for any column type.
                if (token == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
                    values[index] = null
                } else {
                    throw Res.getRuntimeException(
                        Res.ArrayJsonReaderException_3,
                        index,
                        converter.typeName
                    )
                }
            }
            token = parser.nextToken()
        }
        // Anything other than ']' after the last column means the row holds more values than there
        // are columns.
        when (token) {
            com.fasterxml.jackson.core.JsonToken.END_ARRAY -> return true
            else -> throw Res.getRuntimeException(Res.ArrayJsonReaderException_4, arrayTypes.size)
        }
    }

    /**
     * Finds the first scalar of the next row and rejects nested arrays, empty rows, stray scalars
     * and, without skipFirstBracket, a bare ']'.
     */
    private fun moveToFirstElement(): JsonToken? {
        if (_firstBracketPending) {
            _firstBracketPending = false
            // Empty input yields no rows; any first token other than '[' is an error.
            val first = parser.nextToken() ?: return null
            if (first != JsonToken.START_ARRAY) {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
            }
        }
        // State 0 is between rows and state 1 is just after a row's '['.
        var state = 0
        var token = parser.nextToken()
        while (token != null) {
            if (token == JsonToken.END_ARRAY && state == 0 && skipFirstBracket) {
                // The ']' closing the outer array ends the rows; what follows it is not read.
                return null
            } else if (token == JsonToken.START_ARRAY) {
                // A second '[' before any scalar means a nested array.
                if (state == 0) {
                    state = 1
                    token = parser.nextToken()
                } else {
                    throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
                }
            } else if (token.isScalarValue) {
                if (state == 1) {
                    return token
                }
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
            } else {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
            }
        }
        // Input that ends inside a row's '[' is an error; input that ends between rows simply ends
        // the rows.
        return when (state) {
            0 -> null
            else -> throw Res.getRuntimeException(Res.ArrayJsonReaderException_5)
        }
    }

    private object NumberStringParser {
        /**
         * Reads leading decimal digits up to the first ':' and returns them with the remaining
         * text: "12:abc" gives (12, "abc"), "7:" gives (7, ""), ":x" gives (0, "x"). "12" with no
         * colon and "a:1" both throw.
         */
        fun parse(str: String): IntStringPair {
            require(str.isNotEmpty())
            var colonIndex = -1
            var value = 0
            for (index in str.indices) {
                val c = str[index]
                // ':' directly follows '9' in character order, so this test picks out every
                // character that is not a digit.
                if (c < '0' || c >= ':') {
                    if (c == ':') {
                        colonIndex = index
                        break
                    } else {
                        throw Res.getRuntimeException(Res.ArrayJsonReaderException_6, str)
                    }
                } else {
                    value = value * 10 + (c - '0')
                }
            }
            if (colonIndex < 0) {
                throw Res.getRuntimeException(Res.ArrayJsonReaderException_7, str)
            }
            // A result below zero can only come from the multiplication wrapping past
            // Int.MAX_VALUE.
            require(value >= 0)
            return when (colonIndex) {
                str.length - 1 -> IntStringPair(value, "")
                else -> IntStringPair(value, str.substring(colonIndex + 1))
            }
        }
    }

    /**
     * Maps JSON scalar tokens to column values; read() picks the converter for each column from
     * the token it sees.
     */
    private abstract class TypeConverter {
        companion object {
            fun getConverter(type: OlapDataTypes): TypeConverter {
                return when (type) {
                    OlapDataTypes.decimal -> Decimal
                    OlapDataTypes.int32 -> Int32
                    OlapDataTypes.string -> StringV3
                    OlapDataTypes.`object` -> Object
                    else -> throw NotSupportedException()
                }
            }

            fun getConverterV1(type: OlapDataTypes): TypeConverter {
                return when (type) {
                    OlapDataTypes.decimal -> Decimal
                    OlapDataTypes.int32 -> Int32
                    OlapDataTypes.string -> StringV1
                    OlapDataTypes.`object` -> Object
                    else -> throw NotSupportedException()
                }
            }

            /**
             * Converters hold no fields, so one instance of each is shared by every reader and
             * column.
             */
            private val Int32 = Int32Converter()
            private val StringV1 = StringConverterV1()
            private val StringV3 = StringConverterV3()
            private val Decimal = DecimalConverter()
            private val Object = ObjectConverter()

            /**
             * Parses text into a BigDecimal and applies the range and scale checks of
             * checkInScope.
             */
            internal fun convertToBigDecimal(str: String): BigDecimal {
                val v = BigDecimal(str)
                checkInScope(v)
                return v
            }
        }

        /**
         * Token id accepted directly by read(), in addition to the tokens allowed by
         * isSupportToken.
         */
        abstract val tokenId: Int

        abstract fun isSupportToken(token: JsonToken): Boolean

        abstract val typeName: String

        abstract fun convert(parser: JsonParser): Any?
    }

    /**
     * Accepts only JSON integers and returns them as Int.
     */
    private class Int32Converter : TypeConverter() {
        override val tokenId: Int
            get() = JsonToken.VALUE_NUMBER_INT.id()

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_NUMBER_INT
        }

        override val typeName: String
            get() = "int32"

        override fun convert(parser: JsonParser): Any {
            return parser.intValue
        }
    }

    /**
     * Accepts only JSON strings and returns the text unchanged.
     */
    private class StringConverterV1 : TypeConverter() {
        override val tokenId: Int
            get() = JsonToken.VALUE_STRING.id()

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_STRING
        }

        override val typeName: String
            get() = "string"

        override fun convert(parser: JsonParser): Any? {
            return parser.valueAsString
        }
    }

    /**
     * Accepts JSON integers as plain Int values and parses JSON strings of the form "number:text"
     * into IntStringPair.
     */
    private class StringConverterV3 : TypeConverter() {
        override val tokenId: Int
            get() = JsonToken.VALUE_STRING.id()

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_STRING
        }

        override val typeName: String
            get() = "string"

        override fun convert(parser: JsonParser): Any {
            return when (val token = parser.currentToken) {
                JsonToken.VALUE_NUMBER_INT -> {
                    parser.intValue
                }
                JsonToken.VALUE_STRING -> {
                    val str = parser.valueAsString!!
                    NumberStringParser.parse(str)
                }
                else -> throw Res.getRuntimeException(Res.UnsupportedDataTypeException, token.asString())
            }
        }
    }

    /**
     * Takes the token's text form and parses it with Decimal6f, so 3, "2.5" and 1.75 all become
     * Decimal6f values.
     */
    private class DecimalConverter : TypeConverter() {
        override val tokenId: Int
            get() = JsonToken.VALUE_NUMBER_FLOAT.id()

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_STRING
        }

        override val typeName: String
            get() = "decimal"

        override fun convert(parser: JsonParser): Any? {
            val str = parser.getValueAsString(null)
            return Decimal6f.valueOf(str)
        }
    }

    /**
     * Chooses a Kotlin value by token kind: decimals, Int or Long, String or Boolean.
     */
    private class ObjectConverter : TypeConverter() {
        override val tokenId: Int
            get() = JsonToken.VALUE_NUMBER_FLOAT.id()

        override fun isSupportToken(token: JsonToken): Boolean {
            return token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_STRING || token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE
        }

        override val typeName: String
            get() = "object"

        override fun convert(parser: JsonParser): Any? {
            when (parser.currentToken) {
                JsonToken.VALUE_NUMBER_FLOAT -> {
                    val str: String = parser.getValueAsString(null)!!
                    // up to 6 fraction digits fit Decimal6f; exponents and longer fractions use BigDecimal
                    return try
                    {
                        // The search for '.' starts at index 1, and the search for 'e' or 'E'
                        // starts from the point. Without a point, idxPoint is -1 and the whole
                        // string is searched, so "1e5" takes the BigDecimal path.
                        val idxPoint = str.indexOf(".", 1, false)
                        val idx = str.indexOf("E", idxPoint, true)
                        if (idx >= 0) {
                            convertToBigDecimal(str)
                        } else {
                            // Counts digits after the point: "2.50" gives scale 2 and becomes
                            // Decimal6f, while "3.1415926" gives scale 7 and becomes BigDecimal.
                            val scale = str.length - idxPoint - 1
                            when {
                                scale <= 6 -> Decimal6f.valueOf(str)
                                else -> convertToBigDecimal(str)
                            }
                        }
                    } catch (ex: NumberFormatException) {
                        // If Decimal6f.valueOf throws NumberFormatException, the same text goes
                        // through the checked BigDecimal path.
                        convertToBigDecimal(str)
                    }
                }
                JsonToken.VALUE_NUMBER_INT -> {
                    // Integers are narrowed to Int when they fit. For example, 3000000000 stays a
                    // Long.
                    val v = parser.longValue
                    return if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else v
                }
                JsonToken.VALUE_STRING -> {
                    return parser.valueAsString
                }
                JsonToken.VALUE_TRUE, JsonToken.VALUE_FALSE -> {
                    return parser.booleanValue
                }
                else -> throw NotSupportedException()
            }
        }
    }
}
