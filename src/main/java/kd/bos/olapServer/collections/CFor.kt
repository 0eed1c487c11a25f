@file:JvmName("CForKt")

package kd.bos.olapServer.collections

/**
 * Counting loop in the C style: for (i = start; condition(i); i = step(i)) body(i).
 */
inline fun cfor(start: Int, condition: (Int) -> Boolean, step: (Int) -> Int, body: (Int) -> Unit) {
    var i = start
    // The condition is tested before the first body, so a false start runs nothing.
    while (condition(i)) {
        body(i)
        i = step(i)
    }
}
