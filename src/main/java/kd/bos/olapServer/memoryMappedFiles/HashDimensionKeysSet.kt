/*
 * Adapts an index map keyed by a real key type into a set and index map keyed by a virtual key.
 * Each incoming key is converted with converter.toX, and each stored key is turned back with toY.
 * Indexes and count come straight from the source map, so both views share one key order. force
 * and close reach the source only when it implements IDataContainer or Closeable; otherwise they
 * do nothing.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable
import kd.bos.olapServer.collections.IConverter
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IGetOrAddStrategy
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.IMutableSet

internal class HashDimensionKeysSet<TVirtualKey, TRealKey>(private val converter: IConverter<TRealKey, TVirtualKey>, private val source: IMutableIndexMap<TRealKey>) : IMutableSet<TVirtualKey>, IMutableIndexMap<TVirtualKey>, Closeable, IDataContainer {
    override fun getOrPut(key: TVirtualKey): Boolean {
        // Reports true whenever the source returns a non-negative index.
        return source.getOrAdd(converter.toX(key)) >= 0
    }

    override fun contains(key: TVirtualKey): Boolean {
        return source.getKeyIndex(converter.toX(key)) >= 0
    }

    override fun getOrAdd(key: TVirtualKey, strategy: IGetOrAddStrategy?): Int {
        return source.getOrAdd(converter.toX(key), strategy)
    }

    override fun add(key: TVirtualKey): Int {
        return source.add(converter.toX(key))
    }

    override fun getKey(index: Int): TVirtualKey {
        return converter.toY(source.getKey(index))
    }

    override fun getKeyIndex(key: TVirtualKey): Int {
        return source.getKeyIndex(converter.toX(key))
    }

    override val count: Int
        get() = source.count

    override fun force() {
        (source as? IDataContainer)?.force()
    }

    override fun close() {
        (source as? Closeable)?.close()
    }
}
