/*
 * Base pair of factor id and value for the factor classes; empty holds id 0 and null.
 */
package kd.bos.olapServer.storages.tempStorages

open class CalcUnitFactorBasicNode(val factorId: Int, val value:Any?) {

    override fun toString(): String {
        return "[factorId=$factorId,value=$value]"
    }

    companion object {
        val empty=CalcUnitFactorBasicNode(0, null)
    }
}
