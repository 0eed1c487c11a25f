/*
 * A read-only Int list with an element count and a default bulk copy.
 */
package kd.bos.olapServer.collections

interface IImmutableListInt {

    operator fun get(index : Int) : Int

    fun batchGet(start: Int, end: Int, result: IntArray) {
        var j = 0
        // The range is inclusive: start 2 and end 4 write three values, into result[0] through
        // result[2].
        for (i in start..end) {
            result[j++] = get(i)
        }
    }

    val count : Int
}
