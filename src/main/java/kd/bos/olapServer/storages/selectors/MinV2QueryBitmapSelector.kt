/*
 * Opens one dimension member's min-V2 bitmap for querying by pairing its segment file and data
 * file read-only. A member with no data file gets the shared empty bitmap.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinQueryBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.EmptyQueryBitmap

class MinV2QueryBitmapSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : QueryBitmapSelectorBase(bufferProvider, ctx) {



    override val dataExtension: String
        get() = ExtensionTypes.minV2DataType

    val segmentExtension: String
        get() = ExtensionTypes.minV2SegType

    /**
     * Only the data file's existence is checked; when it is absent, no folder or file is created.
     */
    override fun create(dimension: Dimension, member: Member): IQueryBitmap {
        val bitMapFilePath = getPath(dimension, member, dataExtension)
        return if (!bufferProvider.exist(bitMapFilePath)) {
            EmptyQueryBitmap.default
        } else {
            val (indexMetadata, dataMetadata) = createMetadata(dimension, member, true)
            MinQueryBitmap(indexMetadata, dataMetadata)
        }
    }

    private fun createMetadata(
        dimension: Dimension,
        member: Member,
        isReadonly: Boolean
    ): Pair<ListMetadata, ListMetadata> {

        //保证创建维度文件夹
        bufferProvider.createFolder(dimension.name)

        // Paths use the same extensions the dimension index selector writes with, so reads find
        // the files that selector produced.
        val indexFilePath = getPath(dimension, member, segmentExtension)
        val bitMapFilePath = getPath(dimension, member, dataExtension)

        val indexMetadata = ListMetadata(bufferProvider.getOrCreate(indexFilePath, isReadonly))
        val dataMetadata = ListMetadata(bufferProvider.getOrCreate(bitMapFilePath, isReadonly))
        return Pair(indexMetadata, dataMetadata)
    }

}
