/*
 * Manages the four min-bitmap V3 files behind the invalid-data index: main data, last data, member
 * indexes and pages. Each file is named by a prefix plus the ExtensionTypes.minV3Type extension.
 * recreate deletes every file and creates it again empty. It then combines main and last metadata
 * into MinBitmapData, and the index array and page list into a segment facade. These feed a
 * MinMutableBitmap wrapped as InvalidMinMutableBitmap. delete removes the same four files.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.InvalidMinMutableBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.LastDataMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.ListPageMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MainDataMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinBitmapData
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableListSegmentFacade
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinSingleMutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MutableListPage

class InvalidDataIndexSelector(bufferProvider: IByteBufferProvider,
                               ctx: SelectorContext)
    : SelectorBase(bufferProvider, ctx) {

    fun recreate(memberId: Int): InvalidMinMutableBitmap {
        return ctx.create {
            // Each file goes through reBuildByteBufferResource, so recreate always starts from
            // empty storage and never reuses earlier index contents.
            val mainData = put(MainDataMetadata(reBuildByteBufferResource(getPath(MainPrefix, minV3Extension))))
            val lastData = put(LastDataMetadata(reBuildByteBufferResource(getPath(LastPrefix, minV3Extension))))
            val data = put(MinBitmapData(mainData, lastData))
            val arrayMetadata = ArrayMetadata(reBuildByteBufferResource(getPath(MemberIndexesPrefix, minV3Extension)))
            val array = put(MutableArrayLong(arrayMetadata))
            val listPageMetadata = put(ListPageMetadata(reBuildByteBufferResource(getPath(PagesPrefix, minV3Extension))))
            val listPage = put(MutableListPage(listPageMetadata))
            val facade = MinMutableListSegmentFacade(MinSingleMutableListSegmentInfo(memberId, array, listPage))
            val bitMap = MinMutableBitmap(memberId, data, facade)
            InvalidMinMutableBitmap(bitMap)
        }
    }

    fun delete() {
        // Uses the same four prefixes as recreate, so nothing built there is left behind.
        arrayOf(MainPrefix, LastPrefix, MemberIndexesPrefix, PagesPrefix).forEach { name ->
            val path = getPath(name, minV3Extension)
            deleteExistFile(path)
        }
    }
    private fun deleteExistFile(path: String) {
        if (bufferProvider.exist(path)) {
            bufferProvider.delete(path)
        }
        // The second existence check turns a silent delete failure into an exception, so
        // getOrCreate never reopens stale data.
        if (bufferProvider.exist(path)) {
            throw IllegalArgumentException("error,delete ${path} failed")
        }
    }
    private fun reBuildByteBufferResource(path: String): IByteBufferResource {
        deleteExistFile(path)
        // Because the old file was just removed, getOrCreate here yields a newly created resource
        // at the same path.
        return bufferProvider.getOrCreate(path, false)
    }
    companion object {
        private val InvalidDataMemberId = 1
        val invalidDataMemberId: Int get() = InvalidDataMemberId
        const val MainPrefix = "invalidMain"
        const val LastPrefix = "invalidLast"
        const val MemberIndexesPrefix = "invalidMemberIndexes"
        const val PagesPrefix = "invalidPage"

        val minV3Extension: String get() = ExtensionTypes.minV3Type
        fun getPath(fieldName: String, ext: String): String {
            // Example: getPath("invalidMain", "mv3dat") gives "invalidMain.mv3dat". The result is
            // a single-segment relative path with no dimension or measure folder.
            return Paths.get( "${fieldName}.$ext").toString()
        }
    }
}
