/*
 * A read-only indexed wrapper over a fixed array of XDimensionFilter, exposing count, index access
 * and iteration.
 */
package kd.bos.olapServer.dataSources

import kd.bos.olapServer.collections.objectModel.IImmutableCollection
import kd.bos.olapServer.tools.JsonHelper

class XDimensionFilterCollection(private val _items : Array<XDimensionFilter>) : IImmutableCollection<XDimensionFilter> {
  override fun get(index: Int): XDimensionFilter {
    return _items[index]
  }

  override val count: Int
  get() = _items.size

  override fun iterator(): Iterator<XDimensionFilter> =  _items.iterator()

  override fun toString(): String {
   // Serializes the items with the shared Jackson mapper rather than with
   // XDimensionFilter.toString.
   return JsonHelper.mapper.writeValueAsString(_items)
  }
}
