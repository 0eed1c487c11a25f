package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.HashMapEntry
import kd.bos.olapServer.collections.IMutableArrayInt
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.IMutableListHashMapEntry
import kd.bos.olapServer.collections.MutableIndexMap
import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Hash index map for DimensionKeys
 */
internal class DimensionKeysIndexMap(
    buckets: IMutableArrayInt,
    entries: IMutableListHashMapEntry<HashMapEntry>,
    keys: IMutableList<IDimensionKeys>,
    comparer: IEqualityComparer<in IDimensionKeys>
) : MutableIndexMap<IDimensionKeys>(buckets, entries, keys, comparer)
