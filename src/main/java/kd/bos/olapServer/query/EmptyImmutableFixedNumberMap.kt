/*
 * A fixed-number map with no entries: lookup by position returns -1, and lookup by fixed number
 * throws an index-out-of-bounds exception that reports that number and size 0.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.storages.IImmutableFixedNumberMap
import kd.bos.olapServer.storages.pools.NotSupportPool
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.getIndexOutOfBoundsException

@NotSupportPool
object EmptyImmutableFixedNumberMap : IImmutableFixedNumberMap {
    override fun tryGetFixedNumberByPosition(position: Int): Int {
        return -1
    }

    override fun getPositionByFixedNumber(fixedNumber: Int): Int {
        throw Res.MinBitmapIndexException_1.getIndexOutOfBoundsException(fixedNumber, 0)
    }
}
