/*
 * Dimension field whose current member index is fixed at construction rather than moving with the
 * rows.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

internal class FixedDimensionSelectField(
        override val dimension: Dimension, override val current: Int) : IDimensionSelectField, IDimensionSelectFieldV1 {
    override val name: String get() = dimension.name

    override val outMembers: Array<Member>
        get() = dimension.members.run {
            // Each read copies every member of the dimension into a new array.
            val count = count
            Array<Member>(count) { get(it) }
        }
}
