/*
 * Pool entry holding a dimension's immutable fixed-number map with its creation version; map and
 * dimension simply read the inherited value and key.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.storages.IImmutableFixedNumberMap

class FixedNumberEntry(dimension: Dimension, map: IImmutableFixedNumberMap, transactionVersion: Long) : PoolEntry<Dimension, IImmutableFixedNumberMap>(dimension, map, transactionVersion) {
    val map: IImmutableFixedNumberMap
        get() = value
    val dimension: Dimension
        get() = key
}
