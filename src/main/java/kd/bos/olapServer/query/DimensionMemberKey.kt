/*
 * Pairs a dimension with a member in a data class, so equality and hashing use both fields.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

data class DimensionMemberKey(
    val dimension: Dimension,
    val member: Member)
