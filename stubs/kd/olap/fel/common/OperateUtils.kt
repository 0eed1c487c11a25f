// Stands in for kd.olap.fel.common.OperateUtils: the arithmetic on measure values (Decimal6f,
// BigDecimal, Long, Int, other numbers, null and the project's undefined marker) that the Fel
// operators and the aggregations share. Written from its callers; the public Fel 0.8 has no such class.
package kd.olap.fel.common

import kd.bos.olapServer.common.undefined
import org.decimal4j.immutable.Decimal6f
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode

object OperateUtils {
    private val minLong = BigDecimal(Long.MIN_VALUE)
    private val maxLong = BigDecimal(Long.MAX_VALUE)
    private val minDecimal6f = Decimal6f.MIN_VALUE.toBigDecimal()
    private val maxDecimal6f = Decimal6f.MAX_VALUE.toBigDecimal()

    /**
     * Result kinds in widening order: both integral gives a Long (an Int when both are Int), a
     * Decimal6f operand gives a Decimal6f, anything else a BigDecimal; a result that does not fit
     * its kind widens to the next.
     */
    private const val INT = 0
    private const val LONG = 1
    private const val DECIMAL6 = 2
    private const val BIG = 3

    private fun isMissing(value: Any?) = value == null || value === undefined

    /**
     * null, undefined and a numeric zero of any type are default values.
     */
    @JvmStatic
    fun isDefaultValue(value: Any?): Boolean = when (value) {
        null -> true
        is Decimal6f -> value.isZero
        is Int -> value == 0
        is Long -> value == 0L
        is BigDecimal -> value.signum() == 0
        is BigInteger -> value.signum() == 0
        is Double -> value == 0.0
        is Float -> value == 0f
        is Short -> value.toInt() == 0
        is Byte -> value.toInt() == 0
        else -> value === undefined
    }

    /**
     * Numbers are compared by value whatever their types (5L equals Decimal6f 5); null and
     * undefined equal each other and nothing else.
     */
    @JvmStatic
    fun valueEquals(left: Any?, right: Any?): Boolean {
        if (left === right) return true
        if (isMissing(left) || isMissing(right)) return isMissing(left) && isMissing(right)
        if (left is Decimal6f && right is Decimal6f) return left == right
        if (left is Number && right is Number) return toBigDecimal(left).compareTo(toBigDecimal(right)) == 0
        return left == right
    }

    /**
     * True when the value lies within the Long range, the range a measure value may hold.
     */
    @JvmStatic
    fun isInScope(value: BigDecimal): Boolean = value >= minLong && value <= maxLong

    @JvmStatic
    fun isInScope(value: BigInteger): Boolean = value.bitLength() < 64

    @JvmStatic
    fun plus(value: Any?): Any? = value

    @JvmStatic
    fun negate(value: Any?): Any? = when (value) {
        null -> null
        is Decimal6f -> if (value == Decimal6f.MIN_VALUE) value.toBigDecimal().negate() else value.negate()
        is Int -> if (value == Int.MIN_VALUE) -value.toLong() else -value
        is Long -> if (value == Long.MIN_VALUE) BigDecimal(value).negate() else -value
        is BigDecimal -> value.negate()
        is BigInteger -> value.negate()
        is Double -> -value
        is Float -> -value
        is Number -> toBigDecimal(value).negate()
        else -> if (value === undefined) value else throw notNumber("-", value)
    }

    /**
     * A missing operand (null or undefined) adds nothing: 5 + null gives 5.
     */
    @JvmStatic
    fun add(left: Any?, right: Any?): Any? {
        if (isMissing(left)) return right
        if (isMissing(right)) return left
        if (left is Decimal6f && right is Decimal6f) {
            val sum = left.unscaledValue() + right.unscaledValue()
            // No overflow when the sign of the sum agrees with an operand of the same sign.
            if (((left.unscaledValue() xor sum) and (right.unscaledValue() xor sum)) >= 0) return Decimal6f.valueOfUnscaled(sum)
        }
        return calc("+", left, right) { a, b -> a.add(b) }
    }

    /**
     * A missing right operand subtracts nothing; a missing left operand gives the negated right.
     */
    @JvmStatic
    fun sub(left: Any?, right: Any?): Any? {
        if (isMissing(right)) return left
        if (isMissing(left)) return negate(right)
        return calc("-", left, right) { a, b -> a.subtract(b) }
    }

    /**
     * A missing operand gives null (no value).
     */
    @JvmStatic
    fun mul(left: Any?, right: Any?): Any? {
        if (isMissing(left) || isMissing(right)) return null
        return calc("*", left, right) { a, b -> a.multiply(b) }
    }

    /**
     * A zero or missing divisor throws ArithmeticException("Division by zero"); otherwise a missing
     * dividend gives null. Integral operands give a Decimal6f when the quotient is not whole.
     */
    @JvmStatic
    fun div(left: Any?, right: Any?): Any? {
        if (isDefaultValue(right)) throw ArithmeticException("Division by zero")
        if (isMissing(left)) return null
        return calc("/", left, right) { a, b -> a.divide(b, MathContext.DECIMAL128) }
    }

    private inline fun calc(operator: String, left: Any?, right: Any?, op: (BigDecimal, BigDecimal) -> BigDecimal): Any {
        if (left !is Number) throw notNumber(operator, left)
        if (right !is Number) throw notNumber(operator, right)
        return narrow(op(toBigDecimal(left), toBigDecimal(right)), maxOf(kindOf(left), kindOf(right)))
    }

    private fun kindOf(value: Number) = when (value) {
        is Int, is Short, is Byte -> INT
        is Long -> LONG
        is Decimal6f -> DECIMAL6
        else -> BIG
    }

    private fun narrow(value: BigDecimal, kind: Int): Number {
        if (kind <= LONG && isInScope(value) && (value.scale() <= 0 || value.stripTrailingZeros().scale() <= 0)) {
            val l = value.toLong()
            return if (kind == INT && l >= Int.MIN_VALUE && l <= Int.MAX_VALUE) l.toInt() else l
        }
        if (kind <= DECIMAL6) {
            val rounded = value.setScale(Decimal6f.SCALE, RoundingMode.HALF_UP)
            if (rounded >= minDecimal6f && rounded <= maxDecimal6f) return Decimal6f.valueOf(rounded)
        }
        return value
    }

    private fun toBigDecimal(value: Number): BigDecimal = when (value) {
        is BigDecimal -> value
        is Decimal6f -> value.toBigDecimal()
        is Int, is Long, is Short, is Byte -> BigDecimal.valueOf(value.toLong())
        is BigInteger -> BigDecimal(value)
        else -> BigDecimal(value.toString())
    }

    private fun notNumber(operator: String, value: Any?) =
        IllegalArgumentException("operator $operator does not apply to ${value?.javaClass?.name}: $value")
}
