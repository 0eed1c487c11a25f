/*
 * Describes a function for JSON exchange: its name, description, the levels it supports, its
 * parameters and its result items. The nested ParameterItem and ResultItem types fill the two
 * lists, and each type has a no-argument constructor that Jackson uses before it sets properties.
 * The result list is kept in _result, which is written under the JSON name "result".
 */
package kd.bos.olapServer.function

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter

class FunctionInfo(
    var name: String,
    var description: String,
    var supportOlapLevel: Boolean = false,
    var supportCubeLevel: Boolean = true,
    val parameters: ArrayList<ParameterItem> = ArrayList(),
    @field:JsonProperty("result") private var _result: ArrayList<ResultItem>? = null) {

    /**
     * The flag for a list-valued parameter is read and written in JSON as "isList" through the
     * getter and setter below, not through the constructor field.
     */
    class ParameterItem(
        var name: String,
        var description: String,
        var type: String,
        var require: Boolean,
        @JsonIgnore private var _isList: Boolean) {

        /**
         * A parameter built this way is optional and not a list, and it defaults to the string
         * type.
         */
        constructor(name: String, description: String, type: String = TypeString) : this(name, description, type, false, false)

        @Suppress("JpaAttributeMemberSignatureInspection")
        constructor() : this("", "")

        @JsonGetter("isList")
        @Suppress("unused")
        fun isList() = _isList

        @JsonSetter("isList")
        @Suppress("unused")
        fun setList(value: Boolean) { _isList = value }
    }

    class ResultItem(
        var name: String,
        var description: String?,
        var type: String) {

        @Suppress("JpaAttributeMemberSignatureInspection")
        constructor() : this("", null, "")
    }

    @JsonCreator
    @Suppress("JpaAttributeMemberSignatureInspection")
    constructor() : this("", "")

    fun addParameter(parameter: ParameterItem): FunctionInfo {
        parameters.add(parameter)

        return this
    }

    /**
     * Reading this creates and stores an empty list if none exists, so _result stays null and is
     * serialized that way until something reads result.
     */
    @get:JsonIgnore
    val result: ArrayList<ResultItem>
        get() = _result ?: ArrayList<ResultItem>().also { _result = it }

    @Suppress("unused")
    fun addResult(resultItem: ResultItem): FunctionInfo {
        result.add(resultItem)

        return this
    }

    /**
     * These are the type names used in ParameterItem.type and ResultItem.type.
     */
    companion object {
        const val TypeString = "string"
        const val TypeBool = "bool"
        const val TypeInt = "int"
        const val TypeLong = "long"
        const val TypeJson = "json"
    }
}
