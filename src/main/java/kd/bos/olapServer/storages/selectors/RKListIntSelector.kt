/*
 * Opens each dimension's run-length encoded integer list in the first encoding, from a data file
 * with extension rk and a segment file with extension rkSegment. The immutable path returns the
 * shared empty list when no segment file exists. Otherwise it opens both buffers with flag true,
 * wraps and registers the list, checks its row count and passes it to mapReadonly. The mutable
 * path requests both buffers with flag false and passes the list to map.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthImmutableListInt
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMutableListInt
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.query.EmptyImmutableListInt

class RKListIntSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : ListIntSelectorBase(bufferProvider, ctx) {
    override val fileExtension: String
        get() = "rk"

    override fun getOrCreateImmutableListInt(dimension: Dimension): IImmutableListInt {
        return this.ctx.create {
            val rkPath = getPath(dimension, fileExtension)
            val indexesPath = getPath(dimension, "rkSegment")
            if (bufferProvider.exist(indexesPath)) {
                val metadata = RunLengthMetadata(bufferProvider.getOrCreate(rkPath,true))

                val indexesMetadata = ListMetadata(bufferProvider.getOrCreate(indexesPath,true))
                val list = put(RunLengthImmutableListInt(indexesMetadata, metadata))
                ctx.checkRowCount(list.count, rkPath)

                mapReadonly(dimension, list)
            } else {
                EmptyImmutableListInt.default
            }
        }
    }

    override fun getOrCreateMutableListInt(dimension: Dimension): IMutableListInt {
        return this.ctx.create {
            val rkPath = getPath(dimension, fileExtension)
            val indexesPath = getPath(dimension, "rkSegment")
            // Unlike the immutable path, nothing is tested first, so a dimension with no segment
            // file still has both paths requested through getOrCreate.
            val metadata = RunLengthMetadata(bufferProvider.getOrCreate(rkPath,false))

            val indexesMetadata = ListMetadata(bufferProvider.getOrCreate(indexesPath,false))
            val list = put(RunLengthMutableListInt(indexesMetadata, metadata))
            ctx.checkRowCount(list.count, rkPath)

            map(dimension, list)
        }
    }
}
