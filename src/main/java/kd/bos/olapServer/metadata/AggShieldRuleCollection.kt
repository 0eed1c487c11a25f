/*
 * Holds a cube's aggregation shield rules, with All, None and Other always prepended at indexes 0
 * to 2; for a cube named Sales, parentName is Cube[Sales].
 */
package kd.bos.olapServer.metadata

class AggShieldRuleCollection(elements: Array<AggShieldRule>, private val cubeName: String) : ArrayMetadataCollection<AggShieldRule>((AggShieldRuleCollection.Companion.DefaultRules + elements)) {

    override val parentName: String
        get() = "Cube[" + this.cubeName + ']'

    companion object {
        val DefaultRules: Array<AggShieldRule> = arrayOf(AggShieldRule.All, AggShieldRule.None, AggShieldRule.Other)
    }
}
