/*
 * Chooses the bitmap selector that matches a dimension's index format and uses those bitmaps to
 * guard member deletion. getOrCreate sends mv3 dimensions to the V3 selector and mv2 dimensions to
 * the V2 selector, and any other format is rejected. bind hooks into non-partition drop-member
 * events and checks the bitmap of each dropped member before the drop. The first member whose
 * bitmap has a set value either stops the drop with an exception or, when the event allows it,
 * marks the event as referenced.
 */
package kd.bos.olapServer.storages.selectors

import java.io.Closeable

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.tools.Res

class QueryBitmapSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : SelectorBase(bufferProvider, ctx) {

    /**
     * Each access goes through the inherited create rather than a field of this class.
     */
    private val m2Selector: MinV2QueryBitmapSelector
        get() = this.create(::MinV2QueryBitmapSelector)

    private val m3Selector: MinV3QueryBitmapSelector
        get() = this.create(::MinV3QueryBitmapSelector)

    private val invalidSelector: MinInvalidDataQueryBitmapSelector
        get() = this.create(::MinInvalidDataQueryBitmapSelector)

    fun getOrCreate(dimension: Dimension, member: Member): IQueryBitmap {
        // The index format string decides the selector; a value other than "mv3" or "mv2" raises a
        // not-supported exception.
        val extension = dimension.indexFormat

        return when (extension) {
            "mv3" -> this.m3Selector.create(dimension, member)
            "mv2" -> this.m2Selector.create(dimension, member)
            else -> throw Res.getNotSupportedException(Res.commonException_8, extension)
        }
    }

    fun getOrCreateInvalidDataQueryBitmap(memberId: Int): IQueryBitmap {
        return this.invalidSelector.create(memberId)
    }

    fun bind(event: MetadataEvent) {
        val dropMemberEvent = event as? DropMemberEvent ?: return

        if (dropMemberEvent.isPartitionDimension) {
            return
        }

        // The check runs in the event's before callback, so it happens ahead of the drop itself.
        dropMemberEvent.before {
            val dimension = dropMemberEvent.dimension
            val dropMembers = dropMemberEvent.dropMembers

            // Checking stops at the first member that has any non-zero value, so later members are
            // not inspected.
            for (i in dropMembers) {
                val queryBitmap = this.getOrCreate(dimension, i)
                try {
                    if (!queryBitmap.allValueIsZero) {
                        if (!dropMemberEvent.allowDropMemberWhenRowReferenced) {
                            throw Res.getRuntimeException(Res.MemberMetadataCommandException_3, dimension.name, i.name)
                        }
                        dropMemberEvent.markHasReference()
                        // Leaving the lambda early still runs the finally block, which closes the
                        // bitmap if it is Closeable.
                        return@before
                    }
                } finally {
                    (queryBitmap as? Closeable)?.close()
                }
            }
        }
    }
}
