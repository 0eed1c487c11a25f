/*
 * Selection metadata in which dimensions carry member-name lists and measures are plain names; it
 * is filled from JSON through the creator or by appending with the add methods.
 */
package kd.bos.olapServer.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class SelectMetaDataV1 {
  @field:JsonIgnore
  var dimensions = ArrayList<DimensionItemV1>()
    private set

  @field:JsonIgnore
  var measures = ArrayList<String>()
    private set

  constructor() {}

  @JsonCreator
  constructor(@JsonProperty(value = "dimensions")
              dimensions: ArrayList<DimensionItemV1>, @JsonProperty(value = "measures")
              measures: ArrayList<String>) {
    this.dimensions = dimensions
    this.measures = measures
  }

  @JsonIgnore
  fun addDimensionItem(dimensionItem: DimensionItemV1) {
    this.dimensions.add(dimensionItem)
  }

  @JsonIgnore
  fun addMeasure(measureName: String) {
    this.measures.add(measureName)
  }
}
