/*
 * Builds a cube's persistent key list from two parts: the dimension data list and the dimension
 * index list. The two are combined into a MutableListDoubleData. bind sends each metadata event to
 * both parts so they stay in step.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.MutableListDoubleData
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.events.MetadataEvent

internal class DoubleDimensionKeysListSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : SelectorBase(bufferProvider,ctx) {
    fun getOrCreate(cube: Cube): IMutableList<IDimensionKeys> {
        // resources registered with put are closed only if building the list fails
        return ctx.create {
            // The data list is put first, so a failure while creating the index list can still
            // close it.
            val keys = put(getDimDataSelector().getOrCreate(cube))
            val keyIndexes = put(getDimIndexSelector().getOrCreate(cube))

            MutableListDoubleData(keys, keyIndexes)
        }
    }

    fun bind(event: MetadataEvent) {
        // Data is bound before index, and a throw from the data bind stops the index bind.
        getDimDataSelector().bind(event)
        getDimIndexSelector().bind(event)
    }

    private fun getDimDataSelector() = create(::DimensionDataSelector)
    private fun getDimIndexSelector() = create(::DimensionIndexSelector)
}
