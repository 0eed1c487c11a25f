/*
 * Builds the query bitmap for one dimension member from that dimension's mv3 index files. create
 * turns the member into its fixed number through the cube resource pool, and a negative number
 * gives the shared empty bitmap. createMinQueryBitmap opens the member-index array and reads the
 * member's Range. Only when that range is non-empty does it also open the main data, last data and
 * big page list and combine them into a MinQueryBitmap. If any step throws, the catch block closes
 * everything in the list that was handed to ManagedResourceList.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.BigPageListProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.LastDataMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MainDataMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinBitmapData
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableListSegmentFacade
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableVirtualListPage
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinQueryBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.EmptyQueryBitmap

class MinV3QueryBitmapSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : SelectorBase(bufferProvider, ctx) {

    fun create(dimension: Dimension, member: Member): IQueryBitmap {
        // The `!!` fails at once if the context has no cube resource pool; a member the pool
        // cannot resolve comes back negative.
        val fixedNumber = ctx.cubeResourcePool!!.tryGetFixedNumber(dimension, member)

        return when {
            fixedNumber < 0 -> EmptyQueryBitmap.default
            else -> this.createMinQueryBitmap(dimension, fixedNumber)
        }
    }

    private fun createMinQueryBitmap(dimension: Dimension, memberId: Int): IQueryBitmap {
        val opened = mutableListOf<AutoCloseable>()
        val resources = ManagedResourceList(opened)

        try {
            val dimensionName = dimension.name

            // A negative id returns the empty bitmap before any file is opened.
            if (memberId < 0) {
                return EmptyQueryBitmap.default
            }

            // The member-index file sits at "<dimension>/memberIndexes.<mv3 extension>" and holds
            // one 64-bit packed Range per member id.
            val metadata = ArrayMetadata(bufferProvider.getOrCreate(getPath(dimensionName, MemberIndexesPrefix, minV3Extension), true))

            val mutableArrayLong = resources.put(MutableArrayLong(metadata))
            // An id past the end of the array counts as zero entries; e.g. id 10 against length 5
            // gives count 0 and so the empty bitmap.
            val count = if (memberId >= 0 && memberId < mutableArrayLong.length) {
                Range.parseFromInt64(mutableArrayLong[memberId]).count
            } else {
                0
            }

            return if (count <= 0) {
                // The empty bitmap keeps no reference to the array, so it is closed here on the
                // no-data path.
                mutableArrayLong.close()
                EmptyQueryBitmap.default
            } else {
                // Main and last data files are opened only for members with a positive count.
                val mainData = MainDataMetadata(bufferProvider.getOrCreate(getPath(dimensionName, MainPrefix, minV3Extension), true))

                val lastData = LastDataMetadata(bufferProvider.getOrCreate(getPath(dimensionName, LastPrefix, minV3Extension), true))

                val store = resources.put(MinBitmapData(mainData, lastData))
                val bigPageListProvider = BigPageListProvider(bufferProvider,  dimensionName, true)
                // The returned bitmap reads through the array, store and page provider, so on
                // success none of them is closed here.
                val source = MinMutableListSegmentInfo(memberId, mutableArrayLong, MinMutableVirtualListPage(resources.put(bigPageListProvider)))
                MinQueryBitmap(memberId, store, MinMutableListSegmentFacade(source))
            }
        } catch (ex: Exception) {
            // close everything opened so far before rethrowing
            for (res in opened) {
                res.close()
            }
            throw ex
        }
    }

    /**
     * File-name prefixes that getPath pairs with the mv3 extension to name each per-dimension
     * file.
     */
    companion object {

        const val MainPrefix = "main"

        const val LastPrefix = "last"

        const val MemberIndexesPrefix = "memberIndexes"

        const val PagesPrefix = "pages"

        val minV3Extension: String
            get() = ExtensionTypes.minV3Type

        /**
         * For example, ("Sales", "main", ext) gives the path of "main.<ext>" inside the "Sales"
         * folder.
         */
        private fun getPath(dimensionName: String, prefix: String, extension: String): String {
            return Paths.get(dimensionName, "$prefix.$extension")
                    .toString()
        }
    }
}
