/*
 * Exposes one dimension as a select field. Its current member position is read from an integer
 * list at the row index the shared row iterator is on, so it changes as that iterator advances.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.IRowIndexIterator

class DimensionSelectField(private val dimensionName: String,
                           override val dimension: Dimension,
                           private val list: IImmutableListInt,
                           private val rowIndexItr: IRowIndexIterator) : IDimensionSelectFieldV1 {

    override val name: String
        get() = dimensionName

    override val current: Int
        get() = this.list.get(rowIndexItr.current)

    override val outMembers: Array<Member>
        get() = Array<Member>(this.dimension.members.count) { this.dimension.members[it] }

}
