/*
 * Pool entry keyed by a plain integer member id rather than a member object, holding that id's
 * query bitmap.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IQueryBitmap

class InvalidDataQueryBitmapEntry(key: Int, queryBitmap: IQueryBitmap, transactionVersion: Long) : PoolEntry<Int, IQueryBitmap>(key, queryBitmap, transactionVersion) {
    val memberId: Int
        get() = key
    val queryBitmap: IQueryBitmap
        get() = value
}
