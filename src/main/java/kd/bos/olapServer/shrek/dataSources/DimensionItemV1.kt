/*
 * Jackson-bound dimension entry that carries its member names as a list instead of a data type,
 * read from "name" and "members".
 */
package kd.bos.olapServer.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class DimensionItemV1
@JsonCreator
constructor(@param:JsonProperty(value = "name")
            var name: String,
            @param:JsonProperty(value = "members")
            val members: ArrayList<String>)
