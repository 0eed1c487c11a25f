/*
 * Builds a dimension's members eagerly at construction: each builder is turned into a member
 * through tempBuild with its index and this dimension, and the array is wrapped in a
 * MemberCollection. The default member is then looked up by name in that collection, or left null
 * when the name is null or empty.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.DimensionBuilder

class TDimension(xId: Int,
                 Name: String,
                 aliases: Collection<String>,
                 AllowNull: Boolean,
                 ContinuousData: Boolean,
                 DataFormat: String,
                 IndexFormat: String,
                 defaultMemberName: String?,
                 Position: Int,
                 builderMembers: DimensionBuilder.MemberBuilderCollection
) : Dimension(xId,Name,aliases,AllowNull,ContinuousData,DataFormat,IndexFormat,Position) {

    override val members: MemberCollection

    override val memberCount: Int
        get() {
            return members.count
        }

    override val defaultMember: Member?

    init {
        val size = builderMembers.size
        val members = Array(size) { index ->
            builderMembers[index].tempBuild(index,this)
        }
        this.members = MemberCollection(members,this)

        this.defaultMember = if (defaultMemberName.isNullOrEmpty()) null else this.members[defaultMemberName]

    }
}
