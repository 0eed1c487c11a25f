/*
 * Holds a list of dimension filters for JSON binding; addFilter appends entries through
 * DimensionFilterItem and returns this for chaining.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class ValidSet {
  @JsonProperty("filters")
  private var _filters: MutableList<DimensionFilterItem>? = null

  // the list is created on first access
  @get:JsonIgnore
  @set:JsonIgnore
  var filters: MutableList<DimensionFilterItem>
  get() {
    var ret = _filters
    if (ret == null) {
      ret = mutableListOf()
      // Stores the new list so later reads and addFilter calls share one instance; until then the
      // bound field stays null.
      _filters = ret
    }
    return ret
  }
  set(value) { _filters = value }

  fun addFilter(filterName: String, vararg filterValue: String): ValidSet {
    DimensionFilterItem.addFilter(filters, filterName, filterValue)
    return this
  }
}
