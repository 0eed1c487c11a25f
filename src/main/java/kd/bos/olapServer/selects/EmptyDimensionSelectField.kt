/*
 * Stands for a dimension with no selected members. It reports the dimension's name and an empty
 * member array, and reading its current position throws NotSupportedException.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

class EmptyDimensionSelectField(override val dimension: Dimension) : IDimensionSelectField, IDimensionSelectFieldV1 {
    override val name: String
        get() = this.dimension.name

    override val current: Int
        get() = throw NotSupportedException()

    override val outMembers: Array<Member>
        get() = arrayOf()
}
