/*
 * Iterator over computing results, each exposing a main cube row index, target value and target
 * key.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys

interface IComputingResultIterator : IIterator {
   val mainCubeRowIndex: Long
   val targetValue: Any?
   val targetKey: IDimensionKeys
}
