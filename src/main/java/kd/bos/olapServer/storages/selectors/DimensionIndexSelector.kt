/*
 * Chooses the dimension-index selector for a cube and sends metadata events to the right one,
 * based on an index-format string. getOrCreate reads the format from the cube's first dimension.
 * bind sends member events to a selector using the dimension's format. A non-"mv3" dimension
 * creation is turned into a member creation for the dimension's first member. Any format not
 * matched here throws a not-supported exception.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.tools.Res

internal class DimensionIndexSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : SelectorBase(bufferProvider,ctx) {

    fun getOrCreate(cube: Cube): IMutableList<IDimensionKeys> {
        // A cube with no dimensions gives a null format, which the null branch below maps to the
        // mv3 selector.
        val firstDim = if (cube.dimensions.count == 0) null else cube.dimensions[0]
        return when (val indexFormat = firstDim?.indexFormat) {
            "mv3" -> getM3Selector().create(cube)
            "mv2" -> getM2Selector().create(cube)
            null -> getM3Selector().create(cube)
            else -> throw Res.getNotSupportedException(Res.commonException_8,  indexFormat)
        }
    }

    fun bind(event: MetadataEvent) {
        // Only the three event types below are handled; any other MetadataEvent is silently
        // ignored.
        when (event) {
            is CreateDimensionEvent -> {
                // Here an empty format counts as mv3, so new dimensions with no explicit format
                // get mv3 indexes.
                when (event.dimBuilder.indexFormat) {
                    "", "mv3" -> getM3Selector().bind(event)
                    else -> {
                        // Needs at least one member in the builder: the whole dimension creation
                        // is bound as the creation of its member at index 0.
                        val member = event.dimBuilder.members[0]
                        // isDefaultMember is true when the first member's name equals the default
                        // member builder's name.
                        val isDefaultMember = member.name == (event.defaultMemberBuilder?.name ?: "")
                        val memberEvent = CreateMemberEvent(event.dimBuilder, member, event.rowCount, isDefaultMember)
                        onMemberChangeBind(memberEvent, event.dimBuilder.indexFormat)
                    }
                }
            }
            is CreateMemberEvent -> onMemberChangeBind(event, event.dimBuilder.indexFormat)
            is DropMemberEvent -> onMemberChangeBind(event, event.dimension.indexFormat)
        }
    }
    /**
     * Takes the format separately because creation events keep it on the builder and drop events
     * on the dimension.
     */
    private fun onMemberChangeBind(event: MetadataEvent,indexFormat:String){
        when (indexFormat) {
            "", "mv3" -> getM3Selector().bind(event)
            "mv2" -> getM2Selector().bind(event)
            else -> throw Res.getNotSupportedException(Res.commonException_8,  indexFormat)
        }
    }
    private fun getM3Selector() = create(::MinV3DimensionIndexSelector)
    private fun getM2Selector() = create(::MinV2DimensionIndexSelector)
}
