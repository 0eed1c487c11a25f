/*
 * Mutable holder pairing a target key and its main-cube index with a computing unit; every field
 * can be reassigned in place.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.dataEntities.IDimensionKeys

class KeyUnitPair(
    var targetKey: IDimensionKeys,
    var targetKeyIndexAtMainCube: Long,
    var unit: IComputingUnit
)
