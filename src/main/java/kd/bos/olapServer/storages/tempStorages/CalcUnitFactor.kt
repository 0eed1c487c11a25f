/*
 * Records one factor of a calculation unit along with the target dimension keys and the main cube
 * row index it belongs to. The two shorter constructors delegate to the full one and fill in
 * defaults.
 */
package kd.bos.olapServer.storages.tempStorages

import kd.bos.olapServer.dataEntities.IDimensionKeys

class CalcUnitFactor:CalcUnitFactorBasicNode{
    val targetKey: IDimensionKeys
    val calcUnitId: Int
    val mainCubeRowIndex:Long
    constructor(targetKey:IDimensionKeys, calcUnitId: Int, mainCubeRowIndex: Long, factorId: Int, value: Any?):super(factorId, value){
        this.targetKey = targetKey
        this.calcUnitId = calcUnitId
        this.mainCubeRowIndex=mainCubeRowIndex
    }

    /**
     * With no row index given, mainCubeRowIndex becomes -1.
     */
    constructor(targetKey: IDimensionKeys, calcUnitId: Int,factorId: Int, value: Any?) : this(targetKey,calcUnitId, -1L,factorId, value){
    }

    /**
     * With no factor given, factorId becomes 0 and value null, the same pair the basic node's
     * empty instance holds.
     */
    constructor(targetKey: IDimensionKeys, calcUnitId: Int, mainCubeRowIndex: Long) : this(targetKey,calcUnitId,mainCubeRowIndex,0,null){
    }

    override fun toString(): String {
        return "[targetKey=$targetKey,calcUnitId=$calcUnitId,mainCubeRowIndex=$mainCubeRowIndex,factorId=$factorId,value=$value]"
    }
}
