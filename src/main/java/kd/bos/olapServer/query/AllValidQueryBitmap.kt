/*
 * A bitmap in which every row is valid: each 64-bit word is all ones (-1L), its scanner never
 * reports an empty row, and close does nothing.
 */
package kd.bos.olapServer.query

import java.io.Closeable
import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.collections.IQueryBitmap

class AllValidQueryBitmap : IQueryBitmap, Closeable, ICloneable<AllValidQueryBitmap> {

    override fun get(index: Int): Long {
        return -1L
    }

    override val indexScanner: IIndexScanner get() {
        return AllValidIndexScanner()
    }

    override val allValueIsZero: Boolean
        get() = false

    override fun close() {
    }

    override fun clone(): AllValidQueryBitmap {
        // Has no state, so every clone is the one shared default instance.
        return default
    }

    private class AllValidIndexScanner : IIndexScanner {
        override fun isEmptyValue(index: Int): Boolean {
            return false
        }

        override fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int {
            return 0
        }

        override fun getNextValidCount(index: Int, minValidCount: Int): Int {
            // Returns exactly the count asked for, since every row ahead is valid.
            return minValidCount
        }
    }

    companion object {
        val default = AllValidQueryBitmap()
    }
}
