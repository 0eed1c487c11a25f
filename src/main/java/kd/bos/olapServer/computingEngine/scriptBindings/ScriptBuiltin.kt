/*
 * Converts and tests loosely typed script values. decimal normalizes numbers, strings and null or
 * undefined to BigDecimal, while abs and round pick their behavior by the runtime numeric type and
 * return other values unchanged. The div overloads return a caller-given fallback when the divisor
 * counts as a default value for OperateUtils.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.tools.Res
import kd.olap.fel.common.OperateUtils

import org.decimal4j.immutable.Decimal6f

object ScriptBuiltin {
    const val builtin = "__builtin__"

    /**
     * Float and Double go through toString, so 0.1f becomes 0.1 rather than the long binary
     * expansion of the raw value. Unsupported types throw a localized runtime exception.
     */
    fun decimal(value: Any?): Any = when (value) {
        null, undefined -> BigDecimal.ZERO
        is BigDecimal -> value
        is Decimal6f -> value.toBigDecimal()
        is Int -> BigDecimal.valueOf(value.toLong())
        is Long -> BigDecimal.valueOf(value)
        is Float -> BigDecimal(value.toString())
        is Double -> BigDecimal(value.toString())
        is String -> value.toBigDecimalOrZero()
        is BigInteger -> BigDecimal(value)
        else -> throw Res.getRuntimeException(Res.ScriptBuiltinException_1, value.javaClass, value)
    }

    fun abs(value: Any?) = when (value) {
        is BigDecimal -> value.abs()
        is Decimal6f -> value.abs()
        is Int -> Math.abs(value)
        is Long -> Math.abs(value)
        is Float -> Math.abs(value)
        is Double -> Math.abs(value)
        is BigInteger -> value.abs()
        else -> value
    }

    fun isEmpty(value: Any?) = when {
        // Boxed zeros match only their own literal by equals, so Int 0 and Double 0.0 are each
        // listed separately.
        value == null || value == 0 || value == 0L || value == undefined || value == 0f || value == 0.0 -> true
        value is Decimal6f -> value.isZero
        value is String -> value.isEmpty()
        // compareTo ignores scale, so 0.00 also counts as empty.
        value is BigDecimal -> BigDecimal.ZERO.compareTo(value) == 0
        value is BigInteger -> BigInteger.ZERO.compareTo(value) == 0
        else -> false
    }

    /**
     * Integral and floating inputs become BigDecimal rounded HALF_UP, so round(2.345, 2) gives
     * 2.35 and round(7, 2) gives 7.00. A Decimal6f input stays a Decimal6f.
     */
    fun round(value: Any?, digits: Int) = when (value) {
        is BigDecimal -> value.setScale(digits, BigDecimal.ROUND_HALF_UP)
        is Decimal6f -> value.round(digits, RoundingMode.HALF_UP)
        is Int -> BigDecimal.valueOf(value.toLong()).setScale(digits, BigDecimal.ROUND_HALF_UP)
        is Long -> BigDecimal.valueOf(value).setScale(digits, BigDecimal.ROUND_HALF_UP)
        is Float -> BigDecimal(value.toString()).setScale(digits, BigDecimal.ROUND_HALF_UP)
        is Double -> BigDecimal(value.toString()).setScale(digits, BigDecimal.ROUND_HALF_UP)
        is BigInteger -> BigDecimal(value).setScale(digits, BigDecimal.ROUND_HALF_UP)
        else -> value
    }

    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?) = if (OperateUtils.isDefaultValue(right)) {
        valueOnRightIsZero
    } else {
        OperateUtils.div(left, right)
    }

    /**
     * Only the quotient is rounded. The fallback is returned exactly as given.
     */
    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?, digits: Int) = if (OperateUtils.isDefaultValue(right)) {
        valueOnRightIsZero
    } else {
        round(OperateUtils.div(left, right), digits)
    }

    /**
     * Blank text maps to zero, while other non-numeric text makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    private fun String.toBigDecimalOrZero() = if (isBlank()) BigDecimal.ZERO else BigDecimal(this)
}
