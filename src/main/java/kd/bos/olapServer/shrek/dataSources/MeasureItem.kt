/*
 * Jackson-bound measure description read from "name" and "dataType", shaped like DimensionItem but
 * kept in SelectMetaData's separate measure list.
 */
package kd.bos.olapServer.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.metadata.OlapDataTypes

class MeasureItem
@JsonCreator
constructor(@JsonProperty(value = "name") var name: String, @JsonProperty(value = "dataType") val dataType: OlapDataTypes)
