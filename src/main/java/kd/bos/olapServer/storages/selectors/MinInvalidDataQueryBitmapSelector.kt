/*
 * Builds a query bitmap of the invalid-data rows for one member from the min-V3 invalid data
 * files, whose paths come from InvalidDataIndexSelector. The public create only delegates to the
 * private builder. The builder first checks the member index file and then the member's own range
 * in it, and returns the shared empty bitmap when either has nothing to read. Otherwise it opens
 * the main, last and page files with the getOrCreate flag set to true and wires them, with the
 * member index, into a MinQueryBitmap.
 */
package kd.bos.olapServer.storages.selectors

import java.util.ArrayList

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.LastDataMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.ListPageMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MainDataMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinBitmapData
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinMutableListSegmentFacade
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinQueryBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MinSingleMutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmapsV3.MutableListPage
import kd.bos.olapServer.query.EmptyQueryBitmap

class MinInvalidDataQueryBitmapSelector(
    bufferProvider: IByteBufferProvider,
    ctx: SelectorContext
) : SelectorBase(bufferProvider, ctx) {
    fun create(memberId: Int): IQueryBitmap {
        return createMinInvalidDataQueryBitmap(memberId)
    }

    private fun createMinInvalidDataQueryBitmap(memberId: Int): IQueryBitmap {
        // Each opened resource is registered through res into this list so the catch below can
        // close them all if a later step throws; on success nothing here closes them.
        val resources = ArrayList<AutoCloseable>()
        val res = ManagedResourceList(resources)
        try {
            // memberIndexes -> mutableListSegments
            if (memberId < 0) {
                // member默认值
                return EmptyQueryBitmap.default
            }

            // invalidMemberIndexes 文件路径
            val memberIndexPath =
                InvalidDataIndexSelector.getPath(
                    fieldName = "invalidMemberIndexes",
                    ext = InvalidDataIndexSelector.minV3Extension
                )
            // Existence is checked before getOrCreate, so a query never creates the index file;
            // without it the result is simply empty.
            if (!bufferProvider.exist(memberIndexPath)) {
                return EmptyQueryBitmap.default
            }

            // 获取invalidMemberIndexes 文件元数据
            val arrayMetadata = ArrayMetadata(bufferProvider.getOrCreate(memberIndexPath, true))

            val memberIndexes = res.put(MutableArrayLong(arrayMetadata))
            // Each slot of memberIndexes is a Range packed into a Long, and the member counts as
            // present only if its id is inside the array and that range holds at least one entry;
            // an id of 10 against an array of length 5 gives false.
            val exists = if (memberId >= 0 && memberId < memberIndexes.length) {
                Range.parseFromInt64(memberIndexes[memberId]).count > 0
            } else {
                false
            }
            if (!exists) {
                // This early return bypasses the catch, so the single resource opened so far is
                // closed by hand.
                memberIndexes.close()
                // member无索引信息
                return EmptyQueryBitmap.default
            }


            // main,last invalid数据文件路径
            val mainDataPath =
                InvalidDataIndexSelector.getPath(
                    fieldName = "invalidMain",
                    ext = InvalidDataIndexSelector.minV3Extension
                )
            // 获取 main invalid 文件元数据
            val mainData = res.put(MainDataMetadata(bufferProvider.getOrCreate(mainDataPath, true)))

            val lastDataPath =
                InvalidDataIndexSelector.getPath(
                    fieldName = "invalidLast",
                    ext = InvalidDataIndexSelector.minV3Extension
                )
            // 获取 last invalid 文件元数据
            val lastData = res.put(LastDataMetadata(bufferProvider.getOrCreate(lastDataPath, true)))
            // Joins the main and last data files into the one data view handed to MinQueryBitmap
            // below.
            val minBitmapData = res.put(MinBitmapData(mainData, lastData))

            // invalidPage 文件路径
            val pageDataPath =
                InvalidDataIndexSelector.getPath(
                    fieldName = "invalidPage",
                    ext = InvalidDataIndexSelector.minV3Extension
                )
            // 获取 invalidPage 文件元数据
            val pageData = res.put(ListPageMetadata(bufferProvider.getOrCreate(pageDataPath, true)))
            val listPage = res.put(MutableListPage(pageData))

            // The segment info ties this member's slot in memberIndexes to the page list, and the
            // facade wraps it as the index source passed to MinQueryBitmap.
            val segmentInfo = MinSingleMutableListSegmentInfo(memberId, memberIndexes, listPage)
            val indexes = MinMutableListSegmentFacade(segmentInfo)
            return MinQueryBitmap(memberId, minBitmapData, indexes)
        } catch (ex: Exception) {
            // 出错时释放已打开的资源
            for (resource in resources) {
                // Closes everything registered so far, then rethrows the original exception so the
                // caller still sees the failure.
                resource.close()
            }
            throw ex
        }
    }

}
