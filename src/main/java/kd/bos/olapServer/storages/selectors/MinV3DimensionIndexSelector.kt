/*
 * Finds and builds per-dimension min V3 bitmap storage through a byte buffer provider, and uses it
 * to back a cube's list of dimension keys. A cube counts as stored when the main file of its first
 * dimension exists. create hands the list a SharedMinMetadata, which opens one shared metadata
 * object per dimension position the first time that dimension is asked for, then maps each
 * member's position to a fixed number before it returns a bitmap. bind sends metadata events to
 * handlers, and only default members created when rowCount is positive get a bitmap filled with
 * set bits for every existing row. create and the event path both need ctx.cubeResourcePool to be
 * non-null.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinDimensionKeysList
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.BigPageListProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.LastDataMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MainDataMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinBitmapData
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableListSegmentFacade
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableVirtualListPage
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.storages.IMutableFixedNumberMap

class MinV3DimensionIndexSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
        : SelectorBase(bufferProvider, ctx) {

    /**
     * Only the first dimension is checked, and a cube with no dimensions reports false.
     */
    fun exist(cube: Cube): Boolean {
        if (cube.dimensions.count == 0) return false
        val firstDim = cube.dimensions[0]
        return exist(firstDim)
    }

    fun exist(dimension: Dimension): Boolean {
        // The path is built by getPath from the dimension name and main.<minV3Extension>.
        val path = getPath(dimension.name, MainPrefix, minV3Extension)
        return bufferProvider.exist(path)
    }

    /**
     * Returns null and opens nothing when the first dimension's main file is missing.
     */
    fun tryGet(cube: Cube): IMutableList<IDimensionKeys>? {
        if (exist(cube)) {
            return create(cube)
        }
        return null
    }

    fun create(cube: Cube): IMutableList<IDimensionKeys> {
        val rowCount = ctx.rowCount
        // A row count of zero is accepted; only negative counts throw.
        if (rowCount < 0) {
            throw IllegalArgumentException("RowCount = $rowCount")
        }
        else {
            val metadata = SharedMinMetadata(cube)
            // The bound method reference lets the list create bitmaps on demand for each dimension
            // and member pair.
            return MinDimensionKeysList(cube, rowCount, metadata::createMinMutableBitmap)
        }
    }

    /**
     * Takes member ids as given, with no fixed-number mapping, and every returned bitmap shares
     * one metadata object opened for the named dimension.
     */
    fun createMinMutableBitmap(dimensionName: String, memberIds: IntArray): Array<MinMutableBitmap> {
        val shared = SharedMinDimensionMetadataBase(bufferProvider, dimensionName)
        return Array(memberIds.size) { shared.createMinMutableBitmap(memberIds[it]) }
    }

    /**
     * An inner class, so it can read the enclosing selector's ctx and bufferProvider.
     */
    inner class SharedMinMetadata(cube: Cube) {
        private val dims: Array<SharedMinDimensionMetadata?>
        private val fixedNumberMaps: Array<IMutableFixedNumberMap>

        init {
            val tmp = cube.dimensions
            val pool = ctx.cubeResourcePool!!
            // Maps are fetched up front for every dimension and indexed by position, while the
            // metadata slots start empty.
            this.fixedNumberMaps = Array(tmp.count) { pool.getMutableFixedNumberMap(tmp[it]) }
            this.dims = arrayOfNulls(tmp.count)
        }

        fun createMinMutableBitmap(dimension: Dimension, member : Member): MinMutableBitmap {
            val dimPos = dimension.position

            // The first request for a position opens that dimension's files, and later requests
            // reuse the cached instance, so dimension.position must lie in 0 until the dimension
            // count.
            val item = dims[dimPos] ?: SharedMinDimensionMetadata(bufferProvider, fixedNumberMaps[dimPos], dimension.name).also {
                dims[dimPos] = it
            }
            return item.createMinMutableBitmap(member)
        }
    }

    /**
     * Each instance opens or creates the main, last and memberIndexes files and a big-page
     * provider for one dimension, and all bitmaps it creates share them.
     */
    private open class SharedMinDimensionMetadataBase(bufferProvider: IByteBufferProvider, dimensionName: String) {
        val mainDataPath = getPath(dimensionName, MainPrefix, minV3Extension)
        val mainData = MainDataMetadata(bufferProvider.getOrCreate(mainDataPath, false))
        val lastDataPath = getPath(dimensionName, LastPrefix, minV3Extension)
        val lastData = LastDataMetadata(bufferProvider.getOrCreate(lastDataPath, false))
        val minBitmapData = MinBitmapData(mainData, lastData)
        val memberIndexesPath = getPath(dimensionName, "memberIndexes", minV3Extension)
        val arrayMetadata = ArrayMetadata(bufferProvider.getOrCreate(memberIndexesPath, false))
        val memberIndexes = MutableArrayLong(arrayMetadata)
        val provider = BigPageListProvider(bufferProvider, dimensionName, false)
        val pages = MinMutableVirtualListPage(provider)

        fun createMinMutableBitmap(memberId: Int): MinMutableBitmap {
            // The member's segment list combines the shared memberIndexes array and pages for this
            // memberId.
            val list = MinMutableListSegmentInfo(memberId, memberIndexes, pages)
            val indexes = MinMutableListSegmentFacade(list)
            return MinMutableBitmap(memberId, minBitmapData, indexes)
        }
    }

    private class SharedMinDimensionMetadata(bufferProvider: IByteBufferProvider, private val fixedNumberMap: IMutableFixedNumberMap, dimensionName: String)
        : SharedMinDimensionMetadataBase(bufferProvider, dimensionName)
    {
        fun createMinMutableBitmap(member: Member): MinMutableBitmap {
            // The bitmap is keyed by the fixed number for the member's position, which is created
            // if absent, not by the position itself.
            val memberId = fixedNumberMap.getOrCreateFixedNumber(member.position)
            return createMinMutableBitmap(memberId)
        }
    }

    private fun createMinMutableBitmap(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder): MinMutableBitmap {
        val pool = ctx.cubeResourcePool!!
        // tempBuild(0) gives a temporary Dimension so the member can be found by its builder's
        // name.
        val dim = dimBuilder.tempBuild(0)
        val member = dim.members[memberBuilder.name]
        val fixedNumberMap = pool.getMutableFixedNumberMap(dim)
        var memberId = fixedNumberMap.getOrCreateFixedNumber(member.position)

        (fixedNumberMap as? IDataContainer)?.force()
        return SharedMinDimensionMetadata(bufferProvider, fixedNumberMap, dim.name).createMinMutableBitmap(memberId)
    }

    /**
     * Event types other than the three listed are ignored.
     */
    fun bind(event: MetadataEvent) {

        when (event) {
            is CreateDimensionEvent -> {
                val rowCount = event.rowCount
                event.core {
                    onDimensionCreate(event.dimBuilder, event.defaultMemberBuilder?.name ?: "", rowCount)
                }
            }
            is CreateMemberEvent -> event.core {
                // Each created member gets the event's row count and the same isDefault flag.
                event.memberBuilders.forEach { onMemberCreate(event.dimBuilder, it, event.rowCount, event.isDefault) }
            }
            is DropMemberEvent -> event.core {
                val dimension = event.dimension
                // Each dropped member is passed to onMemberDrop together with the event's
                // dimension.
                event.dropMembers.forEach { onMemberDrop(dimension, it) }
            }
        }
    }

    fun onDimensionCreate(dimBuilder: DimensionBuilder, defaultMemberBuilderName: String, rowCount: Long) {
        // A member is treated as default only when its name equals defaultMemberBuilderName.
        dimBuilder.members.forEach { onMemberCreate(dimBuilder, it, rowCount, it.name == defaultMemberBuilderName) }
    }

    fun onMemberCreate(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder, rowCount: Long, isDefault: Boolean) {
        // Non-default members, and cubes with no rows, cause no bitmap to be opened or written.
        if (rowCount <= 0 || !isDefault)
            return

        val minMutableBitmap = createMinMutableBitmap(dimBuilder, memberBuilder)
        minMutableBitmap.use {
            // Rows are packed 64 per long; for example, 130 rows give longCount 2 and bitRemCount
            // 2, so words 0 and 1 become -1 (all bits set) and word 2 gets bits 0 and 1 set
            // through setTrue.
            val longCount = (rowCount / 64).toInt()
            val bitRemCount = (rowCount % 64).toInt()
            for (i in 0 until longCount) {
                minMutableBitmap.update(i, -1L)
            }
            if (bitRemCount > 0) {
                var lastValue = 0L
                for (i in 0 until bitRemCount) {
                    lastValue = lastValue.setTrue(i)
                }
                minMutableBitmap.update(longCount, lastValue)
            }

            // Forced inside use, so the writes are flushed before the bitmap is closed.
            minMutableBitmap.force()
        }
    }

    fun onMemberDrop(dimension: Dimension, member: Member) {

    }

    companion object {

        const val MainPrefix = "main"

        const val LastPrefix = "last"

        const val MemberIndexesPrefix = "memberIndexes"

        const val PagesPrefix = "pages"

        /**
         * Builds the path with Paths.get from the dimension name and a single element,
         * prefix.extension.
         */
        private fun getPath(dimensionName: String, prefix: String, extension: String): String {
            val ss = arrayOf("$prefix.$extension")
            val dir: String = Paths.get(dimensionName, *ss).toString()
            return dir
        }

        /**
         * A getter, so ExtensionTypes.minV3Type is read again on each access.
         */
        val minV3Extension: String
            get() = ExtensionTypes.minV3Type
    }
}
