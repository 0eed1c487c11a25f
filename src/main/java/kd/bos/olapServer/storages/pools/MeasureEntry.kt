/*
 * Pool entry caching a measure's immutable list; the stored list is star-projected, and list
 * re-exposes it typed as a list of nullable values.
 */
package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.metadata.Measure

class MeasureEntry(measure: Measure, list: IImmutableList<*>, transactionVersion: Long) : PoolEntry<Measure, IImmutableList<*>>(measure, list, transactionVersion) {
    val measure: Measure
        get() = key

    val list: IImmutableList<Any?> = value

}
