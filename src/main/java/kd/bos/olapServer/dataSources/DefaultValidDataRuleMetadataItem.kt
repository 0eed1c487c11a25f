/*
 * Holds a named valid-data rule as a list of ValidSet entries serialized under "validSets".
 * addItems appends sets and returns the item for chaining.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class DefaultValidDataRuleMetadataItem : ValidDataRuleMetadataItem {

    @JsonProperty("validSets")
    private var _validSets: MutableList<ValidSet>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var validSets: MutableList<ValidSet>
        get() {
            // The first read creates and stores an empty list when JSON left it absent, so this
            // getter never returns null and additions are kept.
            return _validSets ?: ArrayList<ValidSet>().also { _validSets = it }
        }
        set(value) {
            _validSets = value
        }

    constructor() : this("") {

    }

    constructor(name: String) : super(name) {

    }

    fun addItems(vararg setList: ValidSet): ValidDataRuleMetadataItem {
        for (validSet in setList) {
            validSets.add(validSet)
        }
        return this
    }
}
