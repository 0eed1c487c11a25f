/*
 * Scans runs of empty and valid indices. The one-argument getNextValidCount passes Int.MAX_VALUE
 * as the minimum valid count.
 */
package kd.bos.olapServer.collections

/**
 * 可以扫描多支持不连续的部分，但支持按照index的升序。
 */
interface IIndexScanner {
    fun isEmptyValue(index : Int) : Boolean

    fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int

    fun getNextValidCount(index : Int) : Int = getNextValidCount(index, Int.MAX_VALUE)

    fun getNextValidCount(index: Int, minValidCount: Int): Int
}
