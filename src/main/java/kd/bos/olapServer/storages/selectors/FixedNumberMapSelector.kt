/*
 * Opens a dimension's "members.seq" UUID list and wraps it as a position-to-number map, either
 * read-only or writable. The read path checks that the file exists first and otherwise returns the
 * shared empty map. The write path calls getOrCreate directly. bind attaches to dimension-drop
 * events and narrows the event's onlyDefaultMember flag by counting the stored members.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableListUUID
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.events.DropDimensionEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.query.EmptyImmutableFixedNumberMap
import kd.bos.olapServer.storages.IImmutableFixedNumberMap
import kd.bos.olapServer.storages.IMutableFixedNumberMap
import kd.bos.olapServer.storages.ImmutablePosition2NumberMap
import kd.bos.olapServer.storages.Position2NumberMap

import kotlin.io.use

class FixedNumberMapSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : SelectorBase(bufferProvider, ctx) {

    fun createImmutableFixedNumberMap(dimension: Dimension): IImmutableFixedNumberMap {
        return if (bufferProvider.exist(Paths.get(dimension.name, "members.seq").toString())) {
            val uuidSeq = MutableListUUID(ListMetadata(bufferProvider.getOrCreate(Paths.get(dimension.name, "members.seq").toString(), true)))
            ImmutablePosition2NumberMap(uuidSeq, dimension.members, null)
        } else {
            EmptyImmutableFixedNumberMap
        }
    }

    fun createMutableFixedNumberMap(dimension: Dimension): IMutableFixedNumberMap {
        val uuidSeq = MutableListUUID(ListMetadata(bufferProvider.getOrCreate(Paths.get(dimension.name, "members.seq").toString(), false)))
        return Position2NumberMap(uuidSeq, dimension.members)
    }

    fun bind(event: MetadataEvent) {
        // The hook is skipped only when the dimension holds no data and is also a partition
        // dimension; in every other case the check is registered.
        if (event is DropDimensionEvent
                && (!event.isEmptyData || !event.isPartitionDimension)) {
            event.before {
                val dimension = event.dimension
                // The AND means a flag already set to false by earlier code stays false. Example:
                // if the flag is true and the seq file holds 3 members, it becomes false.
                event.onlyDefaultMember = event.onlyDefaultMember && isOnlyDefaultMember(dimension)
            }
        }
    }

    private fun isOnlyDefaultMember(dimension: Dimension): Boolean {
        return if (bufferProvider.exist(Paths.get(dimension.name, "members.seq").toString())) {
            // use closes the opened list once the count has been read, so the check does not leave
            // the buffer open.
            MutableListUUID(ListMetadata(bufferProvider.getOrCreate(Paths.get(dimension.name, "members.seq").toString(), true))).use {
                it.count == 0
            }
        } else {
            // A dimension with no members.seq file has no stored members, so it counts as holding
            // only the default member.
            true
        }
    }
}
