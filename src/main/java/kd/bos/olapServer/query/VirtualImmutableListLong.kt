/*
 * Presents a list of ints as a read-only bitmap. Each element's filter match result is packed into
 * one bit of a 64-bit word, and the words are computed anew on each read.
 */
package kd.bos.olapServer.query

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableBitmapWithCount
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.INumberSetFilter
import kd.bos.olapServer.common.bitCountToLongCount
import kd.bos.olapServer.tools.Res

open class VirtualImmutableListLong(private val dataList:IImmutableListInt, private val numberSetFilter: INumberSetFilter) : IImmutableBitmapWithCount, Closeable {

    override operator fun get(index:Int): Long {
        var ret: Long = 0
        val r = index.shl(6)
        val bitCount: Int = dataList.count

        if( r < 0 || r >= bitCount) {
            throw Res.getIndexOutOfBoundsException(Res.commonException_2, index, count)
        }

        // The last word may be partial: with 130 elements, index 2 gives r = 128 and end = 130, so
        // only two bits can be set.
        var end = if(r+64>bitCount) r+bitCount%64 else r+64
        val buf = _arrayCache
        dataList.batchGet(r, end-1, buf)
        for(i in r until end) {
            if (numberSetFilter.match(buf[i-r])) {
                ret = ret.or(1L.shl(i - r))
            }
        }

        return ret
    }

    /**
     * Bits used in the last word; 0 when the element count is a multiple of 64.
     */
    override val bitRemCount: Int get() = dataList.count % 64

    override val count: Int get() = bitCountToLongCount(dataList.count)

    override fun close() {
        if (dataList is Closeable) dataList.close()
    }

    private val _arrayCache: IntArray = IntArray(64)
}
