/*
 * Wraps a DimensionFilter as metadata with an id. On construction it keeps the filter's dimension
 * and members and freezes the source filter. It can rebuild a DimensionFilter or render itself as
 * text.
 */
package kd.bos.olapServer.dataSources

import kd.bos.olapServer.metadata.AbstractMetadata
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.tools.JsonHelper

class XDimensionFilter(xId: Int, filter:DimensionFilter) : AbstractMetadata(xId) {
  val dimension: Dimension
  val members: MutableCollection<Member>

  init {
    dimension = filter.dimension
    members = filter.members
    filter.freeze()
  }

  fun toDimensionFilter(): DimensionFilter {
    // Builds a new DimensionFilter over the same dimension and the same members collection.
    return DimensionFilter(dimension, members)
  }

  fun toTypedArray(): Array<Member> {
    return members.toTypedArray()
  }

  /**
   * Produces text such as {dimension:Period,members:["P1","P2"] }, with the member names
   * JSON-encoded.
   */
  override fun toString(): String =
      "{dimension:" + dimension.name + ",members:" + JsonHelper.mapper.writeValueAsString(members.map { it.name }.toTypedArray()) + " }"

}
