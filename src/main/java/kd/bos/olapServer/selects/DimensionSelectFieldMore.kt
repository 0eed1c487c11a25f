/*
 * Resolves a dimension field from one row bitmap per member. For the row the shared iterator is
 * on, the first member whose bitmap has that row set gives the current position, and outMembers
 * returns exactly these members.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.IImmutableListBoolean
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.tools.Res

class DimensionSelectFieldMore(override val dimension: Dimension,
                               private val bitmaps: Array<IImmutableListBoolean>,
                               private val members: Array<Member>,
                               private val rowIndexItr: IRowIndexIterator) : IDimensionSelectFieldV1 {

    init {
        // At least two members are required, and bitmap i belongs to member i.
        require(bitmaps.size > 1)
        require(bitmaps.size == members.size)
    }

    override val name: String
        get() = this.dimension.name

    override val current: Int
        get() {
            val rowIndex = rowIndexItr.current
            val length = this.bitmaps.size

            // Bitmaps are tested in array order. A row set in bitmaps 1 and 2 reports member 1,
            // and a row set in none throws with the row index.
            for (i in 0 until length) {
                if (this.bitmaps[i][rowIndex])
                    return this.members[i].position
            }
            throw Res.getRuntimeException(Res.commonException_6, rowIndex)
        }


    override val outMembers: Array<Member>
        get() = members

}
