/*
 * Holds process-wide settings and small helpers: the computing timeout and worker count with their
 * fallback rules, a shared undefined sentinel, bit tests and sets on Int and Long, unsigned
 * widening of Byte and Short, and a read that fills a byte range from a stream.
 */
@file:JvmName("CommonTypesKt")

package kd.bos.olapServer.common

import java.io.InputStream

const val DEBUG = false

var dynamicCalcEnabled = true

/**
 * 无效的日志序列码
 */
const val INVALID_LSN = -1L


/**
 * 无效的多维表ID
 */
const val INVALID_CUBE_ID = -1

/**
 * 获取 undefined 定义值
 */
@JvmField
val undefined: Any = object {
    override fun toString(): String {
        return "Undefined"
    }
}

fun getUndefined(): Any = undefined


/**
 * 逻辑核心数量
 */
@JvmField
val availableProcessors: Int = Runtime.getRuntime().availableProcessors()

fun getAvailableProcessors(): Int = availableProcessors

private var _computingTimeOut: Long = -1L

/**
 * 计算超时时间（单位：秒），未设置时为 20
 */
var computingTimeOut: Long
    get() {
        // Zero or negative means unset, so the default of 20 seconds is returned;
        // resetComputingTimeOut stores -1 to reach this.
        if (_computingTimeOut <= 0)
            return 20
        return _computingTimeOut
    }
    set(value) {
        _computingTimeOut = value
    }

/**
 * 工作队列数量
 */
var defaultWorkerCount: Int = 4
    set(value) {
        // Zero or less falls back to the processor count and larger values are capped, e.g. 200
        // becomes 128.
        field = if (value <= 0)
            availableProcessors
        else
            minOf(128, value)
    }

/**
 *
 * 获取Bits状态
 *
 * @param bitCount : 表示第几位
 */
fun Long.getBit(bitCount: Int): Boolean {
    return (this and (1.toLong() shl bitCount)) != 0L
}

/**
 *
 * 设置Bits状态
 *
 * @param bitCount : 表示要设置当第几位true
 */
fun Long.setTrue(bitCount: Int): Long {
    return this or (1.toLong() shl bitCount)
}

/**
 *
 * 设置Bits状态
 *
 * @param bitCount : 表示要设置当第几位false
 */
fun Long.setFalse(bitCount: Int): Long {
    return this and ((1.toLong() shl bitCount).inv())
}


/**
 *
 * 获取Bits状态
 *
 * @param bitCount : 表示第几位
 */
fun Int.getBit(bitCount: Int): Boolean {
    return (this and (1 shl bitCount)) != 0
}

/**
 *
 * 设置Bits状态
 *
 * @param bitCount : 表示要设置当第几位true
 */
fun Int.setTrue(bitCount: Int): Int {
    return this or (1 shl bitCount)
}

/**
 *
 * 设置Bits状态
 *
 * @param bitCount : 表示要设置当第几位false
 */
fun Int.setFalse(bitCount: Int): Int {
    return this and ((1 shl bitCount).inv())
}


/**
 * 转换Int表示为没有符号的整型
 */
fun Byte.toIntNoNegative(): Int {
    // Masking keeps the low eight bits, e.g. byte -1 becomes 255.
    return this.toInt() and 0xff
}

fun Byte.toLongNoNegative(): Long {
    return this.toLong() and 0xff.toLong()
}

fun Short.toIntNoNegative(): Int {
    return this.toInt() and 0xffff
}

/***
 * 测试一个bit位数量需要多少Long来存放
 */
fun bitCountToLongCount(bitCount: Int): Int {
    // Rounds up to whole 64-bit words: 64 bits need 1 Long, 65 need 2, 0 need 0.
    return if (bitCount % 64 == 0) bitCount shr 6 else (bitCount shr 6) + 1
}

/**
 * 仅在 DEBUG 时执行并计算耗时，否则不执行
 */
inline fun statistics(body: () -> Unit) {
    // DEBUG is a false constant, so body never runs here.
    if (DEBUG) {
        System.gc();System.gc();System.gc();System.gc();System.gc();System.gc();System.gc()
        val st = System.nanoTime()
        body()
        val ct = (System.nanoTime() - st).toDouble()

    }
}

fun resetComputingTimeOut() {
    computingTimeOut = -1
}

fun resetDefaultWorkerCount() {
    defaultWorkerCount = 4
}


fun InputStream.readByteArray(bytes: ByteArray): Int {
    return this.readByteArray(bytes, 0, bytes.size)
}

fun InputStream.readByteArray(bytes: ByteArray, offset: Int, len: Int): Int {
    var result = 0
    // read may return fewer bytes than asked, so this loops until len bytes arrive; at end of
    // stream it returns the count read so far, e.g. 3 of 8.
    while (result < len) {
        val count = this.read(bytes, offset + result, len - result)
        if (count < 0) return result
        result += count
    }
    return len
}
