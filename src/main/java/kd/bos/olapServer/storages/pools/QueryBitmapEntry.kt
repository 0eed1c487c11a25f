/*
 * Pool entry for a query bitmap keyed by a dimension and member pair; dimension and member are
 * read back from that composite key.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.DimensionMemberKey

class QueryBitmapEntry(key: DimensionMemberKey, queryBitmap: IQueryBitmap, transactionVersion: Long)
    : PoolEntry<DimensionMemberKey, IQueryBitmap>(key, queryBitmap, transactionVersion) {
    /**
     * Convenience constructor that wraps the dimension and member into a DimensionMemberKey, so
     * both constructors produce the same key shape.
     */
    constructor(dimension: Dimension, member: Member, queryBitmap: IQueryBitmap, transactionVersion: Long)
            : this(DimensionMemberKey(dimension, member), queryBitmap, transactionVersion)

    val dimension: Dimension
        get() = key.dimension
    val member: Member
        get() = key.member
    val queryBitmap: IQueryBitmap
        get() = value
}
