/*
 * Carries a left member name, a list of right member names and an expression string as an abstract
 * expression item, bound to JSON under leftMember, rightMembers and expression.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

abstract class LambdaExpression @JsonCreator constructor(
        @JsonProperty("leftMember") ExpressLeft: String,
        @JsonProperty("rightMembers") ExpressRight: List<String>,
        @JsonProperty("expression") Expression: String
) : IExpressionItem {
    @JsonIgnore
    @get:JsonProperty("leftMember")
    var expressLeft: String = ""
        set(value) {
            field = value

        }
    @JsonIgnore
    @get:JsonProperty("rightMembers")
    var expressRight: List<String> = java.util.ArrayList()

    @JsonIgnore
    @get:JsonProperty("expression")
    var expression: String = ""

    /**
     * Runs after the property initializers, so these constructor values replace the empty
     * defaults.
     */
    init {
        this.expressLeft = ExpressLeft
        this.expressRight = ExpressRight
        this.expression = Expression
    }
}
