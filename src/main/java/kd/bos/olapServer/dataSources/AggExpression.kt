/*
 * Holds a left-hand name and an ordered list of (member, operator) pairs, built by chained add,
 * subtract, multiply and divide calls. toString renders it as an equation, and canChangeToMultiAgg
 * reports whether it uses only addition and subtraction.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class AggExpression @JsonCreator constructor(
        @JsonProperty("expressLeft"  )
        var expressLeft: String,


        @JsonProperty("expressRight"  )
        var expressRight: MutableList<AggPair>) : IExpressionItem {
    /**
     * Gives an empty name and an empty term list.
     */
    constructor() : this("", ArrayList<AggPair>()) {

    }

    constructor(expressLeft: String) : this(expressLeft, ArrayList<AggPair>()) {

    }

    fun add(member: String): AggExpression {
        this.expressRight.add(AggPair(member, "+"))
        return this
    }
    fun subtract(member: String): AggExpression{
        this.expressRight.add(AggPair(member, "-"))
        return this
    }
   fun multiply(member: String): AggExpression{
        this.expressRight.add(AggPair(member, "*"))
        return this
    }
    fun divide(member: String): AggExpression{
        this.expressRight.add(AggPair(member, "/"))
        return this
    }

    /**
     * For example, left "A" with terms (B,+) and (C,-) gives "A = + B - C".
     */
    override fun toString(): String {
        return "$expressLeft = " + this.expressRight.joinToString(" ") { it.aggOprt + ' ' + it.name }
    }

    /**
     * True only when every operator is exactly "+" or "-"; an empty term list also gives true.
     */
    fun canChangeToMultiAgg(): Boolean{
        for(right in expressRight){
            if(right.aggOprt.length == 1 && (right.aggOprt[0] == '+' || right.aggOprt[0] == '-'))
                continue
            return false
        }
        return true
    }
}
