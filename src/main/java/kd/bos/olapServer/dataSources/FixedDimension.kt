package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One dimension fixed to one member for every saved row: name is the dimension, value the member.
 */
class FixedDimension @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("value") val value: String)
