/*
 * Base class for computing units defined by an expression string, which also serves as their text
 * form.
 */
package kd.bos.olapServer.computingEngine

abstract class ExpressionComputingUnit(protected val lambda: String, override val target: OverrideData, override val factors: IFactorCollection, override val computeMode: ComputeMode) : IComputingUnit {

    abstract override fun execute(scope: IComputingScope): Any?

    override fun toString(): String {
        return lambda
    }
}
