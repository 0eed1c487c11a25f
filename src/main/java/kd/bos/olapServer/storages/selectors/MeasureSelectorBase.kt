/*
 * Contract for format-specific measure storage: subclasses give a file extension and factories for
 * read-only and writable lists of nullable values, which MeasureSelector dispatches to.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Measure

abstract class MeasureSelectorBase(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) :
        SelectorBase (bufferProvider, ctx) {
    abstract val fileExtension : String
    abstract fun getOrCreateImmutableMeasure(measure: Measure) : IImmutableList<Any?>
    abstract fun getOrCreateMutableMeasure(measure: Measure) : IMutableCanSetList<Any?>
}
