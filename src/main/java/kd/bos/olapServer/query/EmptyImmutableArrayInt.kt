/*
 * An int array of length 0; get throws an index-out-of-bounds exception that reports index 0 and
 * length 0, whatever index is passed.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableArrayInt
import kd.bos.olapServer.storages.pools.NotSupportPool
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.getIndexOutOfBoundsException

@NotSupportPool
object EmptyImmutableArrayInt : IImmutableArrayInt {
    override fun get(index: Int): Int {
        throw Res.MinBitmapIndexException_1.getIndexOutOfBoundsException(0, length)
    }

    override val length: Int
        get() = 0
}
