/*
 * Routes measure storage by the measure's dataFormat: "object" goes to the dynamic data handler
 * and "decimal" to the decimal handler, and any other format raises a not-supported exception. The
 * writable path first creates a folder named after the measure, while the read-only path creates
 * nothing. Both return lists of nullable values, whatever the format.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.tools.Res

class MeasureSelector (bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : SelectorBase(bufferProvider, ctx) {
    private val decimalSelector
            get() = create(::DecimalSelector)
    private val dynamicDataSelector
            get() = create(::DynamicDataSelector)

    fun getOrCreateImmutableMeasure(measure: Measure) : IImmutableList<Any?> {
        when (measure.dataFormat) {
            "object" -> {
                return dynamicDataSelector.getOrCreateImmutableMeasure(measure)
            }
            "decimal" -> {
                return decimalSelector.getOrCreateImmutableMeasure(measure)
            }
            else -> throw Res.getNotSupportedException(Res.commonException_8, measure.dataFormat)
        }
    }

    fun getOrCreateMutableMeasure(measure: Measure) : IMutableCanSetList<Any?> {
        // The folder is created before the format check, so an unsupported format still leaves the
        // folder behind.
        bufferProvider.createFolder(measure.name)
        when (measure.dataFormat) {
            "object" -> {
                return dynamicDataSelector.getOrCreateMutableMeasure(measure)
            }
            "decimal" -> {
                return decimalSelector.getOrCreateMutableMeasure(measure)
            }
            else -> throw Res.getNotSupportedException(Res.commonException_8, measure.dataFormat)
        }
    }
}
