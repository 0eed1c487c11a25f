/*
 * Per-task cache of pooled resources taken from a CubeResourcePool: dimension lists, measure
 * lists, query bitmaps and invalid-data query bitmaps. Each getter borrows an entry from the
 * matching parent pool the first time a key is requested and hands back that same value for later
 * requests of the key. Nothing goes back to the pools until close, which returns every borrowed
 * entry once.
 */
package kd.bos.olapServer.storages.pools

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.DimensionMemberKey
import kd.bos.olapServer.storages.CubeResourcePool

/**
 * 复用每个task会消耗一定量的资源相关的对象
 */
open class TaskResourceContainer(parentPool: CubeResourcePool) : Closeable {
    private val _dimensionLists = ResourceContainer<Dimension, IImmutableListInt, DimensionEntry>(parentPool.dimensionPool)
    private val _measureLists = ResourceContainer<Measure, IImmutableList<*>, MeasureEntry>(parentPool.measurePool)
    private val _queryBitmaps = ResourceContainer<DimensionMemberKey, IQueryBitmap, QueryBitmapEntry>(parentPool.queryBitmapPool as PoolWithVersion<DimensionMemberKey, IQueryBitmap, QueryBitmapEntry>)
    private val _invalidDataQueryBitmaps = ResourceContainer<Int, IQueryBitmap, InvalidDataQueryBitmapEntry>(parentPool.invalidDataQueryBitmapPool as PoolWithVersion<Int, IQueryBitmap, InvalidDataQueryBitmapEntry>)


    /**
     * 获取资源
     */
    fun getDimensionList(dimension: Dimension): IImmutableListInt {
        return _dimensionLists.getResource(dimension)
    }

    fun getMeasureList(measure: Measure): IImmutableList<Any?> {
        return _measureLists.getResource(measure)
    }

    fun getQueryBitmap(dimension: Dimension, member: Member): IQueryBitmap {
        return _queryBitmaps.getResource(DimensionMemberKey(dimension, member))
    }

    fun getInvalidDataQueryBitmaps(memberId: Int): IQueryBitmap {
        return _invalidDataQueryBitmaps.getResource(memberId)
    }

    /**
     * Makes close idempotent, because a second call finds the flag already set and returns no
     * entry twice.
     */
    private val _isClosed = AtomicBoolean()

    override fun close() {
        if (_isClosed.compareAndSet(false, true)) {
            _queryBitmaps.close()
            _invalidDataQueryBitmaps.close()
            _dimensionLists.close()
            _measureLists.close()
        }
    }

    /**
     * Maps each key to the single entry borrowed for it, so repeated lookups within one task do
     * not go back to the parent pool.
     */
    protected class ResourceContainer<K : Any, V : Any, EntryV : PoolEntry<out K, out V>>(private val parentPool : PoolWithVersion<K,V ,EntryV>) : Closeable {
        /**
         * Stays null until the first getResource call, so a task that never requests this kind of
         * resource allocates no map.
         */
        private var _resources: HashMap<K, EntryV>? = null

        fun getResource(key: K): V {
            //如果_resources没有
            var resources = _resources
            var result: EntryV? = null
            // On the first call the new map is empty, so skipping the lookup gives the same
            // result.
            if (resources == null) {
                resources = HashMap()
                _resources = resources
            } else {
                result = resources[key]
            }

            if (result == null) {
                result = parentPool.get(key)
                resources[key] = result
            }
            return result.value
        }

        override fun close() {
            val resources = _resources
            if (resources != null) {
                val iterator = resources.values.iterator()
                while (iterator.hasNext()) {
                    val next = iterator.next()
                    // release(entry) uses the entry's own key, so each entry goes back to the
                    // stack it came from.
                    parentPool.release(next)
                }

                // After clearing, a later getResource borrows afresh instead of returning a value
                // that has already been released.
                resources.clear()
            }
        }
    }
}
