package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.metadata.Measure

class MeasureEntry(measure: Measure, list: IImmutableList<*>, transactionVersion: Long) : PoolEntry<Measure, IImmutableList<*>>(measure, list, transactionVersion) {
    val measure: Measure
        get() = key

    /**
     * The unchecked cast is required because the constructor accepts any element type; callers
     * must only read elements as Any.
     */
    @Suppress("UNCHECKED_CAST")
    val list: IImmutableList<Any?> = value as IImmutableList<Any?>

}
