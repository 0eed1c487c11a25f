/*
 * Presents a dimension fixed to one member: the current position never changes, and the output
 * holds only the dimension member at that position.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

class DimensionSelectFieldOne(
        override val dimension: Dimension,
        member: Member) : IDimensionSelectFieldV1 {

    private val position: Int = member.position

    override val name: String
        get() = this.dimension.name

    override val current: Int
        get() = position

    override val outMembers: Array<Member>
        get() = arrayOf(dimension.members[position])


}
