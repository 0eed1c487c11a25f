/*
 * Manages min-V2 bitmap files kept per dimension member, each member having a segment file and a
 * data file whose paths come from getPath with the two extensions below. create returns a writable
 * dimension-keys list over ctx.rowCount rows that obtains each member's bitmap through
 * createMutableBitmap. bind routes metadata events. A newly created default member gets its bitmap
 * pre-filled for all existing rows, and dropped members have their files deleted.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinDimensionKeysList
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent

internal class MinV2DimensionIndexSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : DimensionIndexSelectorBase(bufferProvider, ctx) {

    val segmentExtension: String
        get() = ExtensionTypes.minV2SegType

    override val dataExtension: String
        get() = ExtensionTypes.minV2DataType


    override fun create(cube: Cube): IMutableList<IDimensionKeys> {
        // A negative row count is rejected; zero is accepted and gives a list over no rows.
        val count = ctx.rowCount
        if (count >= 0) {
            return MinDimensionKeysList(
                cube,
                count
            )
            { dimension, member ->
                createMutableBitmap(dimension, member)
            }
        } else {
            throw IllegalArgumentException("RowCount = $count")
        }
    }

    /**
     * Opens both files writable, creating them if absent; MinBitmap is closeable, so the caller is
     * responsible for closing it.
     */
    internal fun createMutableBitmap(dimension: Dimension, member: Member): MinBitmap {
        val (indexMetadata, dataMetadata) = createMetadata(dimension, member, false)
        return MinBitmap(indexMetadata, dataMetadata)
    }


    /**
     * Event handlers hold only builders, so throwaway Dimension and Member objects are built just
     * to resolve the same file paths the final objects will map to.
     */
    private fun createMetadata(
        dimBuilder: DimensionBuilder,
        memberBuilder: MemberBuilder,
        isReadOnly: Boolean
    ): Pair<ListMetadata, ListMetadata> {
        // Member 是在 dimension 内部创建, 此处并不是循环推理.
        // 仅仅是 建立最终对象的重复操作.
        val dimension = dimBuilder.tempBuild(0)
        val member = memberBuilder.tempBuild(1, dimension)
        return createMetadata(dimension, member, isReadOnly)
    }

    private fun createMetadata(
        dimension: Dimension,
        member: Member,
        isReadOnly: Boolean
    ): Pair<ListMetadata, ListMetadata> {
        // Both paths come from the same dimension and member and differ only in extension, which
        // keeps the segment and data files paired.
        val indexPath = getPath(dimension, member, segmentExtension)
        val dataPath = getPath(dimension, member, dataExtension)

        val indexMetadata = ListMetadata(bufferProvider.getOrCreate(indexPath, isReadOnly))
        val dataMetadata = ListMetadata(bufferProvider.getOrCreate(dataPath, isReadOnly))

        return Pair(indexMetadata, dataMetadata)
    }

    fun bind(event: MetadataEvent) {
        // Event types other than member creation and drop are ignored.
        when (event) {
            is CreateMemberEvent -> {
                // Each builder in the event is handled inside event.core with the event's row
                // count and default flag.
                event.core {
                    event.memberBuilders.forEach { memberBuilder ->
                        onMemberCreate(event.dimBuilder, memberBuilder, event.rowCount, event.isDefault)
                    }
                }
            }
            is DropMemberEvent -> {
                // Each dropped member of the event's dimension has its files removed inside
                // event.core.
                event.core {
                    val dimension = event.dimension
                    for (member in event.dropMembers) {
                        onMemberDrop(dimension, member)
                    }
                }
            }
            else -> Unit
        }
    }

    override fun onMemberCreate(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder, rowCount: Long, isDefaultMember: Boolean) {
        // Only a default member created while rows already exist is written; otherwise nothing is
        // created here. Each Long covers 64 rows: rowCount 130 gives longCount 2 and bitRemCount
        // 2, so slots 0 and 1 get -1 (all 64 bits set) and slot 2 gets a word built by applying
        // setTrue at positions 0 and 1.
        if (rowCount > 0 && isDefaultMember) {
            // 默认的 默认值成员是全部已经填充的状态。
            createMetadata(dimBuilder, memberBuilder, false).let { (indexMetadata,dataMetadata) ->
                MinBitmap(indexMetadata,dataMetadata).use { mutableBitmap ->
                    val longCount = (rowCount / 64).toInt()
                    val bitRemCount = (rowCount % 64).toInt()

                    for (i in 0 until longCount) {
                        mutableBitmap.update(i, -1)
                    }
                    if (bitRemCount > 0) {
                        var last: Long = 0
                        for (i in 0 until bitRemCount) {
                            last = last.setTrue(i)
                        }
                        mutableBitmap.update(longCount, last)
                    }
                    // Flushes the written words to the mapped files before use closes the bitmap.
                    mutableBitmap.force()
                }
            }
        }
    }

    override fun onMemberDrop(dimension: Dimension, member: Member) {
        // Each file is deleted only if present, so dropping a member that never got a bitmap does
        // nothing.
        val indexFilePath = getPath(dimension, member, segmentExtension)
        val bitMapFilePath = getPath(dimension, member, dataExtension)
        if (bufferProvider.exist(indexFilePath)) {
            bufferProvider.delete(indexFilePath)
        }
        if (bufferProvider.exist(bitMapFilePath)) {
            bufferProvider.delete(bitMapFilePath)
        }
    }



}
