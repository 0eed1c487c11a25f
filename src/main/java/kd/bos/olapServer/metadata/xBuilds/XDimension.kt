/*
 * Builds a Dimension whose member collection comes from a factory that is given this dimension,
 * then looks up the default member by name in that collection.
 */
package kd.bos.olapServer.metadata.xBuilds

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection

class XDimension(
    xId: Int,
    name: String,
    aliases: Collection<String>,
    allowNull: Boolean,
    continuousData: Boolean,
    dataFormat: String,
    indexFormat: String,
    defaultMemberName: String?,
    position: Int,
    override val memberCount: Int,
    membersCreator: (Dimension) -> MemberCollection
) : Dimension(xId, name, aliases, allowNull, continuousData, dataFormat, indexFormat, position) {
    /**
     * This must stay above defaultMember, which reads members during construction; the factory
     * receives a dimension whose defaultMember is not yet set.
     */
    override val members: MemberCollection = membersCreator(this)
    /**
     * Both a null name and an empty name give no default member.
     */
    override val defaultMember: Member? = if (defaultMemberName != null && defaultMemberName.isNotEmpty()) members[defaultMemberName] else null
}
