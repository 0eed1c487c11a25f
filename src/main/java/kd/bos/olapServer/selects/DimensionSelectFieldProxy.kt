/*
 * Wraps another dimension select field and forwards the dimension and current position to it. For
 * outMembers, the wrapped field must also implement IDimensionSelectFieldV1, because it is cast to
 * that type.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

class DimensionSelectFieldProxy : SelectFieldProxy<IDimensionSelectField>, IDimensionSelectField, IDimensionSelectFieldV1 {
    constructor(realField: IDimensionSelectField) : super(realField)

    override val dimension: Dimension
        get() = this.realField.dimension

    override val current: Int
        get() = this.realField.current

    override val outMembers: Array<Member>
        get() = (this.realField as IDimensionSelectFieldV1).outMembers

}
