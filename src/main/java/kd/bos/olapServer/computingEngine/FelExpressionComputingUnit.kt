/*
 * Wraps one Fel expression as a computing unit: it keeps the supplied syntax node, or parses the
 * lambda text when none is given, then evaluates that node against the scope.
 */
package kd.bos.olapServer.computingEngine

import kd.olap.fel.FelEngine
import kd.olap.fel.context.FelContext
import kd.olap.fel.parser.FelNode

class FelExpressionComputingUnit(lambda: String, node: FelNode?, target: OverrideData, factors: IFactorCollection, scriptEngine: FelEngine, computeMode: ComputeMode) : ExpressionComputingUnit(lambda, target, factors, computeMode) {
   override val factors: IFactorCollection
   private val _node: FelNode

   override fun execute(scope: IComputingScope): Any? {
      // Internal variable 1 of the scope must hold a FelContext, or the cast throws.
      return this._node.eval(scope.getInternalVariable(1) as FelContext)
   }

   init {
      this._node = if (node != null) node else scriptEngine.parse(lambda)
      this.factors = factors
   }
}
