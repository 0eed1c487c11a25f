/*
 * Runs a JavaScript expression through a javax.script engine, compiling it once when the engine
 * allows and evaluating it against a per-scope ScriptContext.
 */
package kd.bos.olapServer.computingEngine

import javax.script.Compilable
import javax.script.CompiledScript
import javax.script.ScriptContext
import javax.script.ScriptEngine

class JsExpressionComputingUnit(lambda: String, target: OverrideData, factors: IFactorCollection,
                                private val scriptEngine : ScriptEngine,
                                computeMode: ComputeMode) :
    ExpressionComputingUnit(lambda, target, factors, computeMode) {

    private val _compiledScript : CompiledScript?

    init
    {
        _compiledScript = if (scriptEngine is Compilable) scriptEngine.compile(lambda) else null
    }

    override fun execute(scope:IComputingScope) :Any? {


        // The scope's internal variable 0 must hold the ScriptContext that carries the bindings
        // for this evaluation.
        val jsContext = scope.getInternalVariable(0) as ScriptContext




        return _compiledScript?.eval(jsContext)?: scriptEngine.eval(lambda,jsContext)

    }

}
