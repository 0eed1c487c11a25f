/*
 * Each builder returns a new, unfrozen DimensionFilter on the receiver dimension, holding the
 * given members, so it can still be changed.
 */
@file:JvmName("DimensionFilterKt")

package kd.bos.olapServer.query.models

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

fun Dimension.In(vararg members: Member): DimensionFilter {
    val filter = DimensionFilter(this)
    filter.members.addAll(members)
    return filter
}

fun Dimension.In(firstMember: Member): DimensionFilter {
    val filter = DimensionFilter(this)
    filter.members.add(firstMember)
    return filter
}
