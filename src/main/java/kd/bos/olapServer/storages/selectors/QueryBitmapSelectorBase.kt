/*
 * Base type for selectors that declare a data-file extension and build one bitmap per dimension
 * member. Its shared getPath places a member's file at "<dimension>/<member name>.<extension>".
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

abstract class QueryBitmapSelectorBase(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : SelectorBase(bufferProvider, ctx) {

    abstract val dataExtension: String

    abstract fun create(dimension: Dimension, member: Member): IQueryBitmap

    protected fun getPath(dimension: Dimension, member: Member, extension: String): String {
        return Paths.get(dimension.name, "${member.name}.$extension")
                .toString()
    }
}
