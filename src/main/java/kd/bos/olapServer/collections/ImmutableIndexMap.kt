/*
 * An immutable hash index map that gets its buckets and entries from AbstractImmutableMap and
 * keeps its keys in a separate list that is read by index. When the key list implements
 * IListEqualEx, it compares keys itself; otherwise the comparer compares keys[index]. Closing it
 * closes the base map first, then the key list if it is Closeable.
 */
package kd.bos.olapServer.collections

import java.io.Closeable

import kd.bos.olapServer.common.DefaultEqualityComparer
import kd.bos.olapServer.common.IEqualityComparer

class ImmutableIndexMap<TKey : Any>(
        buckets: IImmutableArrayInt,
        entries: IImmutableListHashMapEntry,
        keys: IImmutableList<TKey>,
        comparer: IEqualityComparer<in TKey>) :
        AbstractImmutableMap<TKey>(buckets, entries, comparer),
        IImmutableIndexMap<TKey> {

    constructor(
            buckets: IImmutableArrayInt,
            entries: IImmutableListHashMapEntry,
            keys: IImmutableList<TKey>)
            : this(buckets, entries, keys, DefaultEqualityComparer.default)

    private val keys = keys
    private val keysEx = keys as? IListEqualEx<TKey>

    override fun equalsKey(index: Int, key: TKey): Boolean {
        return keysEx?.isValueAtIndex(index, key) ?: comparer.equals(keys[index], key)
    }

    override fun getKey(index: Int): TKey = keys[index]

    override fun close() {
        super.close()

        (keys as? Closeable)?.close()
    }
}
