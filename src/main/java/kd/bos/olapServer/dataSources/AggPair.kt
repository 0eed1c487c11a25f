/*
 * Jackson-bound pair of a member name and its operator text, such as "+" or "/".
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class AggPair @JsonCreator constructor(
        @JsonProperty("name"  )
        var name: String,

        @JsonProperty("aggOprt"  )
        var aggOprt: String)
