/*
 * A SelectCommandInfo variant whose JSON form leaves out the top value and the
 * excludeDynamicCalcResult flag.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * These properties are also ignored when reading, so they stay at their defaults of 0 and false.
 */
@JsonIgnoreProperties("top", "excludeDynamicCalcResult")
class SelectCommandInfoV1 @JsonCreator constructor(@JsonProperty("dimensions") dimensions: MutableList<String>?,
                                                   @JsonProperty("measures") measures: MutableList<String>?,
                                                   @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?)
  : SelectCommandInfo(dimensions, measures, filter) {
  constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())
}
