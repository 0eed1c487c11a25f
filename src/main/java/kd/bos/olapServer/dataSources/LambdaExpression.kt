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
    var ExpressLeft: String = ""
        set(value) {
            field = value

        }
    @JsonIgnore
    @get:JsonProperty("rightMembers")
    var ExpressRight: List<String> = java.util.ArrayList()

    @JsonIgnore
    @get:JsonProperty("expression")
    var Expression: String = ""

    /**
     * Copies constructor arguments into the mutable properties; the property initializers run
     * first, so these values win.
     */
    init {
        this.ExpressLeft = ExpressLeft
        this.ExpressRight = ExpressRight
        this.Expression = Expression
    }
}
