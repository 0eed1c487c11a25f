/*
 * Unit computing a target from factors, run against a scope.
 */
package kd.bos.olapServer.computingEngine

interface IComputingUnit {
   val target: OverrideData
   val factors: IFactorCollection
   fun execute(scope: IComputingScope): Any?
   val computeMode: ComputeMode
}
