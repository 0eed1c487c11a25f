/*
 * Builds a tree of named nodes; the child list stays null until the first addChildren call creates
 * it, and the call returns this so adds can be chained.
 */
package kd.bos.olapServer.function

internal class FactorNode (
    val name: String,
    val operator: String? = null,
    var storageType: String? = null,
    var factors: ArrayList<FactorNode>? = null,
    val aggShieldRule: String? = null) {

    fun addChildren(child: FactorNode): FactorNode {
        (factors ?: ArrayList<FactorNode>().also { factors = it }).add(child)
        return this
    }
}
