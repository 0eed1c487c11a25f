/*
 * Front for dimension key lists. Persistent lists are built by DoubleDimensionKeysListSelector,
 * and temporary lists by ZipIntDimensionKeysListSelector. Only persistent lists follow metadata
 * changes, so bind does nothing for temporary ones.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.ZipIntSerializer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.events.MetadataEvent

internal class DimensionKeysListSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : SelectorBase(bufferProvider,ctx) {

    fun getOrCreate(cube: Cube): IMutableList<IDimensionKeys> {
        return getDoubleKeysListSelector().getOrCreate(cube)
    }

    /**
     * Serializers are optional and passed through unchanged to the zip-int selector.
     */
    fun getOrCreateTemp(cube: Cube, serializers: Array<ZipIntSerializer>? = null): IMutableList<IDimensionKeys> =
            getZipKeysListSelector().getOrCreate(cube, serializers)

    fun bind(event: MetadataEvent , isTemporary: Boolean = false) {
        // Temporary lists are not bound to metadata events, so schema changes reach only the
        // persistent lists.
        if (isTemporary) return
        getDoubleKeysListSelector().bind(event)
    }

    private fun getZipKeysListSelector() = create(::ZipIntDimensionKeysListSelector)
    private fun getDoubleKeysListSelector() = create(::DoubleDimensionKeysListSelector)
}
