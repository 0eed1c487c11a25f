/*
 * A generic list with count 0; get throws an index-out-of-bounds exception that reports index 0
 * and count 0, whatever index is passed.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.storages.pools.NotSupportPool
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.getIndexOutOfBoundsException

@NotSupportPool
class EmptyImmutableList<E> : IImmutableList<E> {
    override fun get(index: Int): E {
        throw Res.MinBitmapIndexException_1.getIndexOutOfBoundsException(0, count)
    }

    override val count: Int
        get() = 0

    companion object {
        /**
         * The class holds no state, so this one instance with element type Any can be shared.
         */
        val default = EmptyImmutableList<Any>()
    }
}
