/*
 * Stores one partition's fixed members for a contiguous run of dimension positions.
 * `getFixedMember` maps a dimension's position to an index in that array.
 */
package kd.bos.olapServer.metadata

class PartitionItem(override val position: Int, override val key: String, private val fixedMemberStartDimensionPosition: Int, private val fixedMembers: Array<Member>) : IPartitionItem {

    override fun getFixedMember(dimension: Dimension): Member {
        // Example: with start 2 and three members, positions 2 to 4 map to indices 0 to 2;
        // position 5 fails this `require`.
        require(fixedMemberStartDimensionPosition <= dimension.position && dimension.position < fixedMemberStartDimensionPosition + fixedMembers.size)
        return fixedMembers[dimension.position - fixedMemberStartDimensionPosition]
    }


}
