/*
 * Pool entry that keys an immutable int list by its dimension and exposes the inherited key and
 * value under dimension-specific names.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.metadata.Dimension

class DimensionEntry(dimension: Dimension, list: IImmutableListInt, transactionVersion: Long) : PoolEntry<Dimension, IImmutableListInt>(dimension, list, transactionVersion) {
    val list: IImmutableListInt
        get() = value
    val dimension: Dimension
        get() = key
}
