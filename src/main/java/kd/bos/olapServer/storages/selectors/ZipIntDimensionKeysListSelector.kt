/*
 * Opens the cube's dimension-keys list from the fixed file keys.dat, using the given serializers
 * or, when null, ones built from the cube. The list is registered in the block's resource list
 * before its count is checked. So if the context is shared with dimension list selectors, a keys
 * list whose count differs from theirs makes creation throw, and the list is closed.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer.dataEntities.ZipIntSerializer
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.ZipIntDimensionKeysList
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube

class ZipIntDimensionKeysListSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : SelectorBase(bufferProvider, ctx) {

    fun getOrCreate(cube: Cube, serializers: Array<ZipIntSerializer> ?= null)
    : IMutableList<IDimensionKeys> {
        return this.ctx.create {
            val serializer = serializers ?: ZipIntArraySerializerBuilder.createSerializer(cube)

            val keysFilePath = "keys.dat"
            val metadata = ListMetadata(bufferProvider.getOrCreate(keysFilePath,false))
            val list = put(ZipIntDimensionKeysList(cube, serializer, metadata))
            ctx.checkRowCount(list.count, keysFilePath)
            list
        }
    }

}
