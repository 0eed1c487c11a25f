/*
 * Routes integer-list storage for a dimension to one of three format handlers, chosen by the
 * dimension's dataFormat ("rk2", "rk" or "dk"), and fills storage for dimensions created by
 * metadata events. Both the read-only and writable paths pick a handler the same way, but the
 * writable path first creates a folder named after the dimension. A CreateDimensionEvent passed to
 * bind goes through onDimensionCreate, which reuses the writable path to append the default
 * member's position once per existing row.
 */
package kd.bos.olapServer.storages.selectors

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.tools.Res

class ListIntSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) :
        SelectorBase (bufferProvider, ctx) {

    private val rk2Selector
            get() = create(::RK2ListIntSelector)
    private val rkSelector
            get() = create(::RKListIntSelector)
    private val dkSelector
            get() = create(::DKListIntSelector)

    fun getOrCreateImmutableListInt(dimension: Dimension) : IImmutableListInt
    {
        // Any dataFormat other than the three listed raises a not-supported exception that carries
        // the unknown format string.
        when (dimension.dataFormat)
        {
            "rk2" -> return rk2Selector.getOrCreateImmutableListInt(dimension)
            "rk" -> return rkSelector.getOrCreateImmutableListInt(dimension)
            "dk" -> return dkSelector.getOrCreateImmutableListInt(dimension)
            else -> throw Res.getNotSupportedException(Res.commonException_8, dimension.dataFormat)
        }
    }

    fun getOrCreateMutableListInt(dimension: Dimension) : IMutableListInt
    {
        // The folder is named after the dimension, matching the folder that
        // ListIntSelectorBase.getPath puts list files in.
        bufferProvider.createFolder(dimension.name)
        when (dimension.dataFormat)
        {
            "rk2" -> return rk2Selector.getOrCreateMutableListInt(dimension)
            "rk" -> return rkSelector.getOrCreateMutableListInt(dimension)
            "dk" -> return dkSelector.getOrCreateMutableListInt(dimension)
            else -> throw Res.getNotSupportedException(Res.commonException_8, dimension.dataFormat)
        }
    }

    /**
     * Only CreateDimensionEvent is acted on; any other event type passes through without effect.
     */
    fun bind(event: MetadataEvent) {
        when (event)
        {
            is CreateDimensionEvent -> {
                val rowCount = event.rowCount
                event.core {
                    onDimensionCreate(event.dimBuilder, event.defaultMemberBuilder, rowCount)
                }
            }
        }
    }

    private fun onDimensionCreate(dimBuilder: DimensionBuilder, defaultMemberBuilder: MemberBuilder?, rowCount: Long)
    {
        bufferProvider.createFolder(dimBuilder.name)

        // With zero rows or no default member, only the folder is created and no list is written.
        if (rowCount > 0 && defaultMemberBuilder != null)
        {
            val dim = dimBuilder.tempBuild(0)
            bufferProvider.createFolder(dim.name)
            // The stored value is the default member's position, not its name.
            val pos = dim.members[defaultMemberBuilder.name].position
            // For example, rowCount 3 with a position of 5 appends 5, 5, 5 to the list.
            val dimList = getOrCreateMutableListInt(dim)
            try {
                // fill every existing row with the default member's position
                for (i in 1..rowCount)
                    dimList.add(pos)

                // Only lists that are data containers are forced; the finally block closes a
                // Closeable list even if an add throws.
                if (dimList is IDataContainer)
                    dimList.force()
            } finally {
                (dimList as? Closeable)?.close()
            }
        }
    }
}
