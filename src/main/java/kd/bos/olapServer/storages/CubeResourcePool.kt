/*
 * Caches the storage-backed structures that a cube's queries read: measure lists, dimension keys,
 * buckets, hash-map entries, fixed-number maps and per-member query bitmaps. Each lives in a
 * PoolWithVersion subclass that builds values from CubeDataStorage and tags entries with the
 * ChangeVersionManager's current version. Callers borrow an entry by key and must hand it back
 * with release, as tryGetFixedNumber and rowCount do. The input row list and the mutable
 * fixed-number maps are created lazily and shared. gc sweeps every pool and can drop the input row
 * list once the version stays unchanged across two passes, while close empties everything and
 * makes inputRowList throw from then on.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.nio.channels.ClosedChannelException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kd.bos.olapServer.collections.IImmutableArrayInt
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.DimensionMemberKey
import kd.bos.olapServer.query.EmptyQueryBitmap
import kd.bos.olapServer.storages.pools.BucketEntry
import kd.bos.olapServer.storages.pools.DimensionEntry
import kd.bos.olapServer.storages.pools.FixedNumberEntry
import kd.bos.olapServer.storages.pools.HashMapEntry
import kd.bos.olapServer.storages.pools.InvalidDataQueryBitmapEntry
import kd.bos.olapServer.storages.pools.MeasureEntry
import kd.bos.olapServer.storages.pools.PoolWithVersion
import kd.bos.olapServer.storages.pools.QueryBitmapEntry
import kd.bos.olapServer.storages.selectors.SelectorContext

class CubeResourcePool(
        private val dataStorage: CubeDataStorage,
        internal val changeVersionManager: ChangeVersionManager){

    /**
     * Volatile so the lock-free fast path in inputRowList sees a fully published list. It is null
     * until first use and again after inputRowListGC or close.
     */
    @Volatile
    internal var _inputRowList: InputRowList? = null


    /**
     * Replaced as one object so a reader never pairs a count with the wrong version. The -1
     * version makes the first read recompute unless the manager itself reports -1.
     */
    private var _cachedRowCountPair = CachedRowCountPair(-1, 0)

    @Suppress("PrivatePropertyName")
    private val _measurePool = MeasurePool()

    /**
     * One mutable map per dimension, made on first request. inputRowListGC and close close and
     * clear them together with the input row list.
     */
    @Suppress("PrivatePropertyName")
    private val _mutableFixedNumberMaps: ConcurrentHashMap<Dimension, IMutableFixedNumberMap> =
        ConcurrentHashMap<Dimension, IMutableFixedNumberMap>()

    @Suppress("PrivatePropertyName")
    private val _fixedNumberMapPool: FixedNumberMapPool = FixedNumberMapPool()

    /**
     * Holds only non-negative fixed numbers. Nothing in this class removes entries, so a number
     * found once is reused without touching the maps again.
     */
    @Suppress("PrivatePropertyName")
    private val _fixedNumberMaps: ConcurrentHashMap<DimensionMemberKey, Int> =
        ConcurrentHashMap<DimensionMemberKey, Int>()

    @Suppress("PrivatePropertyName")
    val queryBitmapPool = QueryBitmapPool()

    @Suppress("PrivatePropertyName")
    val invalidDataQueryBitmapPool = InvalidDataBitmapPool()

    @Suppress("PrivatePropertyName")
    private val _dimensionPool = DimensionPool()

    @Suppress("PrivatePropertyName")
    private val _bucketsPool = BucketPool()

    @Suppress("PrivatePropertyName")
    private val _entriesPool = EntryPool()

    /**
     * Counts consecutive gc calls skipped because bitmaps were in recent use. It is reset each
     * time a full sweep runs.
     */
    private var skipGCCount = 0

    /**
     * Lets only one thread run inputRowListGC at a time; a concurrent gc call still sweeps the
     * pools but skips that step.
     */
    @Suppress("PrivatePropertyName")
    private val _garbageCollecting = AtomicBoolean()

    /**
     * The change version seen by the previous gc pass. -1 means no pass has recorded one since the
     * last release.
     */
    @Volatile
    internal var _lastGcChangeVersion = -1L

    @Volatile
    internal var _isClosed = false

    /**
     * Double-checked creation: the volatile read serves the common case, and the monitor makes
     * sure only one list is built and stored.
     */
    val inputRowList: InputRowList
        get() {
            if (_isClosed) {
                throw ClosedChannelException()
            }
            var result = _inputRowList
            if (result != null) return result
            synchronized(this) {
                // Checked again under the monitor because close may have run after the first
                // check.
                if (_isClosed) {
                    throw ClosedChannelException()
                }
                result = _inputRowList
                if (result == null) {
                    result = dataStorage.createInputRowList(changeVersionManager, SelectorContext(this))
                    _inputRowList = result
                }
                return result!!
            }
        }

    /**
     * Uses the live input row list when one exists. Otherwise it reuses the cached count while the
     * version is unchanged, or recounts from the entries pool.
     */
    val rowCount: Int
        get() {
            val inputRowList = _inputRowList
            if (inputRowList == null) {
                val cachedRowCountPair = _cachedRowCountPair
                val changeVersion = cachedRowCountPair.changeVersion
                if (changeVersion == changeVersionManager.changeVersion) {
                    return cachedRowCountPair.rowCount
                }

                // Borrows the shared entries only long enough to read count, then releases them
                // before caching the count with the version read just after.
                val entries = getEntries()
                val currentVersion = changeVersionManager.changeVersion
                val count = entries.list.count
                releaseEntries(entries)
                _cachedRowCountPair = CachedRowCountPair(currentVersion, count)
                return count
            }
            return inputRowList.count
        }

    private class CachedRowCountPair(
            val changeVersion: Long,
            val rowCount: Int)

    val measurePool: PoolWithVersion<Measure, IImmutableList<*>, MeasureEntry>
        get() = _measurePool

    fun getMutableFixedNumberMap(dimension: Dimension): IMutableFixedNumberMap {
        return _mutableFixedNumberMaps.getOrPut(dimension) {
            dataStorage.createMutableFixedNumberMap(dimension)
        }
    }

    private inner class MeasurePool : PoolWithVersion<Measure, IImmutableList<*>, MeasureEntry>() {
        override val changeVersion: Long
            get() = this@CubeResourcePool.changeVersionManager.changeVersion

        override fun createValue(key: Measure): IImmutableList<*> {
            return dataStorage.getOrCreateMeasure(key)
        }

        override fun createEntry(
                key: Measure,
                value: IImmutableList<*>,
                changeVersion: Long): MeasureEntry {
            return MeasureEntry(key, value, changeVersion)
        }
    }

    /**
     * Only maps that implement Closeable are closed. Clearing afterwards makes the next
     * getMutableFixedNumberMap build a fresh map.
     */
    internal fun closeMutableFixedNumberMaps() {
        _mutableFixedNumberMaps.forEach { _, v ->
            if (v is Closeable)
                v.close()
        }
        _mutableFixedNumberMaps.clear()
    }

    private val fixedNumberMapPool: PoolWithVersion<Dimension, IImmutableFixedNumberMap, FixedNumberEntry>
        get() {
            return _fixedNumberMapPool
        }

    fun tryGetFixedNumber(dimension: Dimension, member: Member): Int {
        return tryGetFixedNumber(DimensionMemberKey(dimension, member))
    }

    /**
     * Looks in three places in turn: the cache, the dimension's mutable map if one was created,
     * and otherwise an immutable map borrowed from the pool. A negative result means no number and
     * is not cached, so a later call looks again. For example, a member at position 5 mapping to
     * 12 is cached as 12, while -1 is returned each time without caching.
     */
    fun tryGetFixedNumber(key: DimensionMemberKey): Int {
        var fixedNumber = _fixedNumberMaps[key]
        if (fixedNumber != null)
            return fixedNumber

        val fixedNumberMap = _mutableFixedNumberMaps[key.dimension]
        fixedNumber = if (fixedNumberMap != null) {
            fixedNumberMap.tryGetFixedNumberByPosition(key.member.position)
        } else {
            val fixedNumberMapEntry = fixedNumberMapPool[key.dimension]
            try {
                fixedNumberMapEntry.map.tryGetFixedNumberByPosition(key.member.position)
            } finally {
                fixedNumberMapPool.release(fixedNumberMapEntry)
            }
        }

        if (fixedNumber >= 0) {
            _fixedNumberMaps[key] = fixedNumber
        }
        return fixedNumber
    }

    private val changeVersion: Long
        get() = changeVersionManager.changeVersion

    private inner class FixedNumberMapPool : PoolWithVersion<Dimension, IImmutableFixedNumberMap, FixedNumberEntry>() {
        override val changeVersion: Long
            get() = this@CubeResourcePool.changeVersionManager.changeVersion

        override fun createValue(key: Dimension): IImmutableFixedNumberMap {
            return dataStorage.createImmutableFixedNumberMap(key)
        }

        override fun createEntry(
                key: Dimension,
                value: IImmutableFixedNumberMap,
                changeVersion: Long): FixedNumberEntry
                = FixedNumberEntry(key, value, changeVersion)
    }

    /**
     * Works like the other pools but stamps each get with System.nanoTime; gc reads that stamp to
     * postpone sweeps while queries are active.
     */
    inner class QueryBitmapPool : PoolWithVersion<DimensionMemberKey, IQueryBitmap, QueryBitmapEntry>() {
        fun get(dimension: Dimension, member: Member): QueryBitmapEntry {
            return get(DimensionMemberKey(dimension, member))
        }

        override val changeVersion: Long
            get() = changeVersionManager.changeVersion

        override fun createValue(key: DimensionMemberKey): IQueryBitmap {
            // A member without a fixed number gets the shared EmptyQueryBitmap instead of a
            // storage lookup.
            val bitmap = if (tryGetFixedNumber(key) < 0) {
                EmptyQueryBitmap.default
            } else {
                val ctx = SelectorContext(this@CubeResourcePool)
                dataStorage.getOrCreateQueryBitmap(key.dimension, key.member, ctx)
            }
            return bitmap
        }

        override fun createEntry(
                key: DimensionMemberKey,
                value: IQueryBitmap,
                changeVersion: Long): QueryBitmapEntry {
            return QueryBitmapEntry(key.dimension, key.member, value, changeVersion)
        }


        private var _lastGetObjectTime = 0L

        val lastGetObjectTime: Long
            get() = this._lastGetObjectTime

        override fun get(key: DimensionMemberKey): QueryBitmapEntry {
            this._lastGetObjectTime = System.nanoTime()
            return super.get(key)
        }
    }

    /**
     * Keyed by an Int that is passed straight to getOrCreateInvalidDataQueryBitmap, building
     * bitmaps with a fresh SelectorContext.
     */
    inner class InvalidDataBitmapPool : PoolWithVersion<Int, IQueryBitmap, InvalidDataQueryBitmapEntry>() {
        override fun createValue(key: Int): IQueryBitmap {
            val ctx = SelectorContext(this@CubeResourcePool)
            return dataStorage.getOrCreateInvalidDataQueryBitmap(key, ctx)
        }

        override fun createEntry(key: Int, value: IQueryBitmap, changeVersion: Long): InvalidDataQueryBitmapEntry {
            return InvalidDataQueryBitmapEntry(key, value, changeVersion)
        }

        override val changeVersion: Long
            get() = this@CubeResourcePool.changeVersionManager.changeVersion

    }

    val dimensionPool: PoolWithVersion<Dimension, IImmutableListInt, DimensionEntry>
        get() = _dimensionPool

    private inner class DimensionPool : PoolWithVersion<Dimension, IImmutableListInt, DimensionEntry>() {
        override val changeVersion: Long
            get() = this@CubeResourcePool.changeVersionManager.changeVersion

        override fun createValue(key: Dimension): IImmutableListInt = dataStorage.getOrCreateDimensionKey(key)

        override fun createEntry(
                key: Dimension,
                value: IImmutableListInt,
                changeVersion: Long): DimensionEntry
                = DimensionEntry(key, value, changeVersion)
    }

    val bucketsPool: PoolWithVersion<Cube, IImmutableArrayInt, BucketEntry>
        get() = _bucketsPool

    private inner class BucketPool : PoolWithVersion<Cube, IImmutableArrayInt, BucketEntry>() {
        override val changeVersion: Long
            get() = this@CubeResourcePool.changeVersionManager.changeVersion

        /**
         * The Cube key is ignored; values always come from this pool's own dataStorage.
         */
        override fun createValue(key: Cube) = this@CubeResourcePool.dataStorage.getOrCreateBuckets()

        override fun createEntry(key: Cube, value: IImmutableArrayInt, changeVersion: Long): BucketEntry {
            return BucketEntry(key, value, changeVersion)
        }
    }

    val entriesPool: PoolWithVersion<Cube, IImmutableListHashMapEntry, HashMapEntry>
        get() = _entriesPool

    /**
     * Each call to getEntries must be matched by releaseEntries.
     */
    private fun getEntries(): HashMapEntry {
        return _entriesPool[dataStorage.cube]
    }

    private fun releaseEntries(entry: HashMapEntry) {
        _entriesPool.release(entry)
    }

    /**
     * Sweeps every pool, then tries to drop the input row list. It returns at once after close.
     */
    fun gc(metadataLock: ICubeMetadataLock, dataLock: ICubeDataLock) {
        if (_isClosed)
            return

        // skip while bitmaps were requested within the last 10 seconds (in nanoseconds)
        if ((System.nanoTime() - queryBitmapPool.lastGetObjectTime < 10_000_000_000L)
                && skipGCCount++ < ByteBufferResourcePool.maxSkipCount) {
            return
        }
        skipGCCount = 0
        queryBitmapPool.gc()
        invalidDataQueryBitmapPool.gc()
        _measurePool.gc()
        _dimensionPool.gc()
        _bucketsPool.gc()
        _entriesPool.gc()
        _fixedNumberMapPool.gc()
        if (_garbageCollecting.compareAndSet(false, true)) {
            try {
                inputRowListGC(metadataLock, dataLock)
            } finally {
                _garbageCollecting.set(false)
            }
        }
    }

    private inner class EntryPool : PoolWithVersion<Cube, IImmutableListHashMapEntry, HashMapEntry>() {
        override val changeVersion: Long
            get() = this@CubeResourcePool.changeVersionManager.changeVersion

        /**
         * As in BucketPool, the Cube key is ignored and entries come from dataStorage.
         */
        override fun createValue(key: Cube) = this@CubeResourcePool.dataStorage.getOrCreateEntries()

        override fun createEntry(key: Cube, value: IImmutableListHashMapEntry, changeVersion: Long)
                : HashMapEntry {
            return HashMapEntry(key, value, changeVersion)
        }
    }

    /**
     * Needs two passes to free the list. A pass that finds a different version records it and
     * returns. For example, with last -1 and current 7, the first pass stores 7 and the next pass,
     * still at 7, closes the list.
     */
    private fun inputRowListGC(metadataLock: ICubeMetadataLock, dataLock: ICubeDataLock) {
        if (_inputRowList == null)
            return
        // This unlocked check cheaply filters out most calls before any lock is taken.
        this._lastGcChangeVersion.let {
            var currentChangeVersion = changeVersionManager.changeVersion
            if (it != currentChangeVersion) {
                _lastGcChangeVersion = currentChangeVersion
                return
            }
        }
        // Takes the metadata read lock, then the data read lock, then this monitor. The monitor is
        // the one the inputRowList getter uses, so no list can be created while this one is being
        // closed.
        metadataLock.enterRead {
            dataLock.readLock.use {
                synchronized(this) {
                    if (_isClosed)
                        return@enterRead
                    val inputRowList = _inputRowList
                    val currentChangeVersion = changeVersionManager.changeVersion
                    // Rechecked under the locks because a change may have landed, or the list may
                    // have been dropped, since the unlocked check.
                    if (_lastGcChangeVersion != currentChangeVersion || inputRowList == null) {
                        _lastGcChangeVersion = currentChangeVersion
                        return@enterRead
                    }
                    _inputRowList = null
                    // Reset so a list rebuilt later again has to survive two unchanged passes
                    // before it is freed.
                    _lastGcChangeVersion = -1
                    inputRowList.close()
                    closeMutableFixedNumberMaps()
                }
            }
        }
    }

    /**
     * Idempotent: the unlocked check skips repeat calls, and the recheck under the monitor settles
     * races. Once _isClosed is set, inputRowList throws ClosedChannelException and gc returns
     * immediately.
     */
    fun close() {
        if (_isClosed)
            return
        synchronized(this) {
            if (_isClosed)
                return
            _isClosed = true
            _inputRowList?.close()
            _inputRowList = null
            closeMutableFixedNumberMaps()
            // Empties every pool after the row list and mutable maps are closed.
            queryBitmapPool.removeAll()
            invalidDataQueryBitmapPool.removeAll()
            _measurePool.removeAll()
            _dimensionPool.removeAll()
            _bucketsPool.removeAll()
            _entriesPool.removeAll()
            _fixedNumberMapPool.removeAll()
        }
    }

}
