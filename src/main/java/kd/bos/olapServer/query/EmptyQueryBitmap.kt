/*
 * A query bitmap in which every word is zero, with an index scanner that reports every position as
 * empty. The shared default instance is what inv() returns for AllValidQueryBitmap, and what
 * AllValidQueryBitmap turns into under inv().
 */
package kd.bos.olapServer.query

import java.io.Closeable

import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.storages.pools.NotSupportPool

@NotSupportPool
class EmptyQueryBitmap : IQueryBitmap, Closeable {
    override fun get(index: Int): Long {
        return 0
    }

    override val indexScanner: IIndexScanner
        get() = EmptyIndexScanner

    override val allValueIsZero: Boolean
        get() = true

    override fun close() {

    }

    private object EmptyIndexScanner : IIndexScanner {
        override fun isEmptyValue(index: Int): Boolean {
            return true
        }

        /**
         * Reports the whole requested span as empty, so a caller skips to its end in one step.
         */
        override fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int {
            return maxEmptyCount
        }

        /**
         * No valid run ever starts, so a scan for valid indexes finds nothing.
         */
        override fun getNextValidCount(index: Int, minValidCount: Int): Int {
            return 0
        }
    }

    companion object {
        val default = EmptyQueryBitmap()
    }
}
