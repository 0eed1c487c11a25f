/*
 * Distinct variant of the select command. It adds no fields of its own, keeps the dimensions,
 * measures and filter of SelectCommandInfo, and is tagged "distinctSelect.v1" in JSON.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 去重查询命令
 */
class DistinctSelectCommandInfo @JsonCreator private constructor(
    @JsonProperty("dimensions") dimensions: MutableList<String>,
    @JsonProperty("measures") measures: MutableList<String>,
    @JsonProperty("filter") filter: MutableList<DimensionFilterItem>
) : SelectCommandInfo(dimensions, measures, filter) {
    /**
     * Public no-arg constructor that starts with empty lists. The full constructor is private and
     * annotated for Jackson.
     */
    constructor() : this(ArrayList<String>(), ArrayList<String>(), ArrayList<DimensionFilterItem>()) {

    }
}
