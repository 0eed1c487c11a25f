/*
 * A SaveCommandInfo subtype that adds no members. It only repeats the Jackson creator constructor
 * so this type can be bound from JSON, plus a no-argument form that starts with empty lists.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class SaveCommandInfoV1 @JsonCreator constructor(@JsonProperty("dimensions") dimensions: MutableList<String>,
                                                  @JsonProperty("measures") measures: MutableList<String>,
                                                  @JsonProperty("fixedDimensions") fixedDimensions: MutableList<FixedDimension>)
  : SaveCommandInfo(dimensions, measures, fixedDimensions) {
  constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

}
