/*
 * Represents one dimension filter as a dimension name plus the member values it keeps. Its
 * companion validates such items and appends them to a command's filter list.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.tools.Res

class DimensionFilterItem(
    @JsonProperty("name")
    var name: String = "",
    @JsonProperty("values")
    var values: List<String> = ArrayList<String>()
) {
    companion object {
        /**
         * Checks run in order: empty name, then no values, then a name already in the list. Each
         * throws a runtime exception built from Res, and nothing is added on failure.
         */
        internal fun addFilter(
            filter: MutableList<DimensionFilterItem>,
            filterName: String,
            filterValue: Array<out String>
        ) {
            if (filterName.isEmpty()) {
                val dimensionFilterItemException_1 = Res.DimensionFilterItemException_1
                throw Res.getRuntimeException(dimensionFilterItemException_1)
            }
            if (filterValue.isEmpty()) {
                val dimensionFilterItemException_2 = Res.DimensionFilterItemException_2
                throw Res.getRuntimeException(dimensionFilterItemException_2)
            }
            // Names are compared exactly, so adding "Year" twice fails, while "Year" followed by
            // "year" is accepted.
            val exists = filter.any { it.name == filterName }
            if (exists) {
                val dimensionFilterItemException_3 = Res.DimensionFilterItemException_3
                throw Res.getRuntimeException(dimensionFilterItemException_3, filterName)
            }
            if (filterValue.isNotEmpty()) {
                // The vararg values are placed in a new list, so later changes to the caller's
                // array don't reach the filter.
                val filterItem = DimensionFilterItem(filterName, filterValue.toMutableList())
                filter.add(filterItem)
            }
        }
    }
}
