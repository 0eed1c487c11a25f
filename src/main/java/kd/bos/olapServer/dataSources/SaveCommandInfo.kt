/*
 * Describes a save request bound from JSON: the dimensions and measures being written, fixed
 * dimension/member pairs, and three opt-in flags. The add methods append to the lists and return
 * the same object, so calls can be chained. Each flag lives in a nullable private field that
 * Jackson binds, and a public Boolean property hidden from Jackson reads null as false.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.tools.Res

open class SaveCommandInfo @JsonCreator constructor(
    @JsonProperty("dimensions") var dimensions: MutableList<String>,
    @JsonProperty("measures") var measures: MutableList<String>,
    @JsonProperty("fixedDimensions") var fixedDimensions: MutableList<FixedDimension>) : CommandInfo() {

  /**
   * Starts with three empty mutable lists so the add methods have something to append to.
   */
  constructor() : this(mutableListOf(), mutableListOf(), mutableListOf())

  @JsonProperty("isIncrement")
  private var _isIncrement: Boolean? = null

  @get:JsonIgnore
  @set:JsonIgnore
  var isIncrement: Boolean
    get() =_isIncrement ?: false
    set(value) {
      // False is stored as null, so this setter only ever leaves true or null in the bound field;
      // a false read from JSON still reads back as false.
      _isIncrement = if (value) value else null
    }

  @JsonProperty("disallowDynamicData")
  private var _disallowDynamicData: Boolean? = null
  @get:JsonIgnore
  @set:JsonIgnore
  var disallowDynamicData: Boolean
    get() =_disallowDynamicData ?: false
    set(value) {
      _disallowDynamicData = if (value) value else null
    }

  @JsonProperty("disallowInvalidData")
  private var _disallowInvalidData: Boolean? = null
  @get:JsonIgnore
  @set:JsonIgnore
  var disallowInvalidData: Boolean
    get() =_disallowInvalidData ?: false
    set(value) {
      _disallowInvalidData = if (value) value else null
    }


  fun addDimensions(vararg dimensions: String): SaveCommandInfo {
    this.dimensions.addAll(dimensions)
    return this;
  }

  fun addMeasures(vararg measures: String): SaveCommandInfo {
    this.measures.addAll(measures)
    return this;
  }

  // arguments come in pairs: dimension name followed by member name
  fun addFixedDimension(vararg fixedDim: String): SaveCommandInfo {
    // An odd count, such as ("Period", "P1", "Entity"), throws before anything is added, so the
    // list is never left half-filled.
    if (fixedDim.size == 1 || fixedDim.size % 2 == 1) {
      throw Res.getRuntimeException(Res.SaveCommandInfoException_1)
    }
    if (fixedDim.isEmpty())
      return this
    // Steps over pairs: ("Period", "P1", "Entity", "E1") adds two FixedDimension entries, and
    // duplicates are not checked.
    for (i in fixedDim.indices step 2) {
      val fixedItem = FixedDimension(fixedDim[i], fixedDim[i + 1])
      fixedDimensions.add(fixedItem)
    }

    return this
  }
}
