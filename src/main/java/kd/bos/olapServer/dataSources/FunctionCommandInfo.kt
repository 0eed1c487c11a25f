/*
 * Names a function and carries its string parameters. The parameters are serialized as a plain map
 * and exposed to code as a PropertyBag.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.common.PropertyBag

/**
 * 函数调用命令
 */
class FunctionCommandInfo(@JsonProperty("name") val name: String) : CommandInfo() {
    @JsonProperty("parameters")
    private var _parameters: HashMap<String, String>? = null

    @get:JsonIgnore
    val parameters: PropertyBag by lazy {
        if (_parameters == null) {
            _parameters = HashMap()
        }
        PropertyBag(_parameters!!)
    }
}
