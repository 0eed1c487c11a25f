/*
 * Extends the factor id and value pair with an integer next field.
 */
package kd.bos.olapServer.storages.tempStorages

class CalcUnitFactorNode : CalcUnitFactorBasicNode {
    val next:Int
    /**
     * next defaults to 0, the same value the empty instance uses.
     */
    constructor(factorId: Int, value:Any?) : this(0,factorId, value)

    constructor(next: Int, factorId: Int, value:Any?):super(factorId, value){
        this.next = next
    }

    override fun toString(): String {
        return "[next=$next,factorId=$factorId,value=$value]"
    }

    companion object {
        val empty=CalcUnitFactorNode(0, 0, null)
    }
}
