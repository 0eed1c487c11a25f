/*
 * Builds a cube-wide list of dimension key rows by opening one integer column per cube dimension
 * through ListIntSelector. It wraps the columns in DimensionKeysList for writing or
 * ImmutableDimensionKeysList for reading. Columns open in the cube's dimension order, and each is
 * registered so a failure partway closes the earlier ones before rethrowing.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.storages.DimensionKeysList
import kd.bos.olapServer.storages.ImmutableDimensionKeysList

/**
 * 维度数据选择器
 */
class DimensionDataSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : SelectorBase(bufferProvider, ctx) {

    // 每次访问都通过 create 获取
    private val listIntSelector: ListIntSelector
        get() = create(::ListIntSelector)

    fun getOrCreate(cube: Cube): IMutableList<IDimensionKeys> {
        val dims = cube.dimensions
        val dimSize = dims.count
        // The getter is read once because each access to listIntSelector calls create again, and
        // keeping it in a local puts every dimension on one selector.
        val listSelector = listIntSelector
        val resourceList = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(resourceList)
        try {
            // Slot i holds the column for dims[i], so key positions line up with the cube's
            // dimension order.
            val dimsData = Array(dimSize) { i -> resources.put(listSelector.getOrCreateMutableListInt(dims[i])) }
            return DimensionKeysList(cube, dimsData)
        } catch (ex: Exception) {
            for (res in resourceList) {
                res.close()
            }
            throw ex
        }
    }

    fun getOrCreateImmutableList(cube: Cube): IImmutableList<IDimensionKeys> {
        val dims = cube.dimensions
        val dimSize = dims.count
        val listSelector = listIntSelector
        val resourceList = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(resourceList)
        try {
            // Each slot keeps whatever the selector returns for that dimension, at the same index
            // as in the cube.
            val dimsData = Array(dimSize) { i -> resources.put(listSelector.getOrCreateImmutableListInt(dims[i])) }
            return ImmutableDimensionKeysList(cube, dimsData)
        } catch (ex: Exception) {
            for (res in resourceList) {
                res.close()
            }
            throw ex
        }
    }

    /**
     * This binds the event on a newly created ListIntSelector, because the property getter builds
     * a new one on each access.
     */
    fun bind(event: MetadataEvent){
        listIntSelector.bind(event)
    }
}
