/*
 * Pool entry that pairs a cube with an immutable int array, tagged with the transaction version it
 * was built under.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableArrayInt
import kd.bos.olapServer.metadata.Cube

/**
 * 桶映射
 */
class BucketEntry(cube: Cube, list: IImmutableArrayInt, transactionVersion: Long) : PoolEntry<Cube, IImmutableArrayInt>(cube, list, transactionVersion) {
    val cube: Cube
        get() = key
    val list: IImmutableArrayInt = value
}
