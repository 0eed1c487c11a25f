/*
 * Opens each dimension's run-length encoded integer list from two files: a data file with
 * extension rk2 and a segment file with extension rk2Segment. It uses the V2 run-length classes.
 * Both methods build both paths, wrap each buffer in its metadata and pass the list through put
 * into the block's resource list. They then check its count against the context's shared row count
 * and hand it to the base-class mapping.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2.RunLengthImmutableListInt
import kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2.RunLengthMutableListInt
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.query.EmptyImmutableListInt

class RK2ListIntSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : ListIntSelectorBase(bufferProvider, ctx) {
    override val fileExtension: String
        get() {
            return "rk2"
        }

    override fun getOrCreateImmutableListInt(dimension: Dimension): IImmutableListInt {
        return this.ctx.create {

            val rkPath = getPath(dimension, fileExtension)
            val indexesPath = getPath(dimension, "rk2Segment")
            // Only the segment file is tested. When it is missing, the shared empty list is
            // returned and neither buffer is requested.
            if (bufferProvider.exist(indexesPath)) {
                val metadata = RunLengthMetadata(bufferProvider.getOrCreate(rkPath,true))

                val indexesMetadata = ListMetadata(bufferProvider.getOrCreate(indexesPath,true))
                val list = put(RunLengthImmutableListInt(indexesMetadata, metadata))
                // This runs after put, so a count mismatch throws inside create, and create's
                // failure handling closes the list it just opened.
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
            val indexesPath = getPath(dimension, "rk2Segment")
            val metadata = RunLengthMetadata(bufferProvider.getOrCreate(rkPath,false))

            val indexesMetadata = ListMetadata(bufferProvider.getOrCreate(indexesPath,false))
            val list = put(RunLengthMutableListInt(indexesMetadata, metadata))
            ctx.checkRowCount(list.count, rkPath)

            map(dimension, list)
        }
    }
}
