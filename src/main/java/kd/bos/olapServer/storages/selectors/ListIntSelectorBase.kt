/*
 * Base for the format handlers that store one integer per row of a dimension. Each subclass
 * supplies a file extension and the read-only and writable list factories. The helpers here build
 * the file path and wrap a raw list in a position-to-number mapping.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.storages.ImmutablePosition2NumberList
import kd.bos.olapServer.storages.Position2NumberList

abstract class ListIntSelectorBase(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) :
        SelectorBase (bufferProvider, ctx) {

    /**
     * For dimension "Year" and extension "rk", this gives Year/Year.rk, joined with the platform's
     * separator.
     */
    protected fun getPath (dimension: Dimension, fileExtension: String) : String = Paths.get(dimension.name, dimension.name + "." + fileExtension).toString()

    abstract val fileExtension : String

    abstract fun getOrCreateMutableListInt(dimension: Dimension) : IMutableListInt
    abstract fun getOrCreateImmutableListInt(dimension: Dimension) : IImmutableListInt

    /**
     * Needs ctx.cubeResourcePool to be non-null; the !! throws when it is missing.
     */
    protected fun map(dimension: Dimension, source: IMutableListInt) : IMutableListInt
            = Position2NumberList(source, ctx.cubeResourcePool!!.getMutableFixedNumberMap(dimension))

    /**
     * Unlike map, this builds a fresh immutable fixed-number map from the same provider and
     * context, so no resource pool is needed.
     */
    protected fun mapReadonly(dimension: Dimension, source: IImmutableListInt) : IImmutableListInt
            = ImmutablePosition2NumberList(source, FixedNumberMapSelector(bufferProvider, ctx).createImmutableFixedNumberMap(dimension))
}
