/*
 * Describes a select request bound from JSON: requested dimensions and measures, a list of
 * dimension filters, a top value and two flags. The add methods append to the lists and return
 * this for chaining. Filter entries are created by DimensionFilterItem.addFilter, not here.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Null lists from JSON are replaced with empty lists, so dimensions, measures and filter are never
 * null.
 */
open class SelectCommandInfo @JsonCreator constructor(@JsonProperty("dimensions") dimensions: MutableList<String>?,
                                                      @JsonProperty("measures") measures: MutableList<String>?,
                                                      @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?) : CommandInfo() {
  constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

  @JsonProperty("dimensions")
  var dimensions: MutableList<String> = dimensions ?: mutableListOf()

  @JsonProperty("measures")
  var measures: MutableList<String> = measures ?: mutableListOf()

  @JsonProperty("filter")
  var filter: MutableList<DimensionFilterItem> = filter ?: mutableListOf()

  /**
   * Stays 0 when it is absent from JSON or never set.
   */
  @JsonProperty("top")
  var top: Long = 0

  @JsonProperty("excludeDynamicCalcResult")
  private var _excludeDynamicCalcResult: Boolean? = null
  @get:JsonIgnore
  @set:JsonIgnore
  var excludeDynamicCalcResult:Boolean
  get() = _excludeDynamicCalcResult ?: false
  set(value) {
    // False is stored as null, so this setter only ever leaves true or null in the bound field.
    _excludeDynamicCalcResult = if (value) value else null
  }

  @JsonProperty("includeDynamicMemberWhenNullFilter")
  private var _includeDynamicMemberWhenNullFilter: Boolean? = null

  @get:JsonIgnore
  @set:JsonIgnore
  var includeDynamicMemberWhenNullFilter: Boolean
    get() = _includeDynamicMemberWhenNullFilter ?: false
    set(value) {
      // Unlike the other flag, false is stored as is, so the bound field can hold true, false or
      // null.
      _includeDynamicMemberWhenNullFilter = value
    }


  fun addDims(vararg dims: String): SelectCommandInfo {
    // Empty varargs leave the list untouched; names already present are appended again.
    if (dims.isNotEmpty())
      dimensions.addAll(dims)
    return this;
  }

  fun addMeasures(vararg measures: String): SelectCommandInfo {
    if (measures.isNotEmpty())
      this.measures.addAll(measures)
    return this;
  }

  fun addFilter(filterName: String, vararg filterValue: String): SelectCommandInfo {
    // Passes the live filter list, so whatever DimensionFilterItem.addFilter adds lands in this
    // object.
    DimensionFilterItem.addFilter(filter, filterName, filterValue)
    return this;
  }

}
