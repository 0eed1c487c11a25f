/*
 * Collects the dimension and measure descriptions of a selection, either from JSON through the
 * two-list creator or one at a time through the add methods. The add methods append to the same
 * private lists that Dimensions and Measures return.
 */
package kd.bos.olapServer.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class SelectMetaData {
  // the getter reads the ignored list below, the setter writes its own backing field
  var Dimensions = ArrayList<DimensionItem>()
  get() = dimensions

  var Measures = ArrayList<MeasureItem>()
  get() = measures

  @JsonIgnore
  private var dimensions = ArrayList<DimensionItem>()

  @JsonIgnore
  private var measures = ArrayList<MeasureItem>()


  constructor()

  @JsonCreator
  constructor(@JsonProperty(value = "dimensions") dimensions: ArrayList<DimensionItem>, @JsonProperty(value = "measures") measures: ArrayList<MeasureItem>) {
    // Stores the given lists themselves, so later add calls also change the caller's lists.
    this.dimensions = dimensions
    this.measures = measures
  }

  @JsonIgnore
  fun addDimensionItem(dimensionItem: DimensionItem) {
    this.dimensions.add(dimensionItem)
  }

  @JsonIgnore
  fun addMeasure(measureItem: MeasureItem) {
    this.measures.add(measureItem)

  }
}
