/*
 * Pool entry that ties a cube to its immutable list of hash map entries, stamped with the version
 * it was created at.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.metadata.Cube

class HashMapEntry(cube: Cube, list: IImmutableListHashMapEntry, transactionVersion: Long) : PoolEntry<Cube, IImmutableListHashMapEntry>(cube, list, transactionVersion) {
    val cube: Cube
        get() = key

    val list: IImmutableListHashMapEntry = value

}
