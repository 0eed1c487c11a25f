/*
 * Opens the stored values of one measure as a list of arbitrary values backed by big can-set list
 * files under the measure's name, in either a read-only or a writable form. Both methods build a
 * BigCanSetListFileProvider from the shared buffer provider, wrap it in a BigCanSetListProvider
 * and then in a list sized by containerMaxSize. Each resource is registered with ctx through put,
 * and ctx checks the row count before the list is returned.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.MutableCanSetBigList
import kd.bos.olapServer.memoryMappedFiles.bigProviders.BigCanSetListFileProvider
import kd.bos.olapServer.memoryMappedFiles.bigProviders.BigCanSetListProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.dynamicData.ImmutableBigListAny
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.query.EmptyImmutableList

class DynamicDataSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : MeasureSelectorBase(bufferProvider, ctx) {

    private val FileExtension = "yxw"

    override val fileExtension: String
        get() = FileExtension

    override fun getOrCreateImmutableMeasure(measure: Measure): IImmutableList<Any?> {
        val files = BigCanSetListFileProvider(bufferProvider, measure.name)
        // With no container files the shared empty list is returned and no resource is opened,
        // whereas the mutable path below builds its list even when nothing exists yet.
        return if (files.containerCount == 0) {
            EmptyImmutableList.default
        } else {
            ctx.create {
                val provider = put(BigCanSetListProvider<IImmutableList<Any?>>(files, true))
                val immutableList = put(ImmutableBigListAny(provider, containerMaxSize))
                ctx.checkRowCount(immutableList.count, provider.toString())
                immutableList
            }
        }
    }

    override fun getOrCreateMutableMeasure(measure: Measure): IMutableCanSetList<Any?> {
        return ctx.create {
            val files = BigCanSetListFileProvider(bufferProvider, measure.name)
            val provider = put(BigCanSetListProvider<IMutableCanSetList<Any?>>(files, false))
            val bigList = put(MutableCanSetBigList<Any?>(provider, containerMaxSize))
            ctx.checkRowCount(bigList.count, provider.toString())
            bigList
        }
    }

    companion object {
        /**
         * Per-container size limit handed to both the immutable and the mutable big list.
         */
        const val containerMaxSize = 268435455
    }
}
