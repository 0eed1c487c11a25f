/*
 * Bridges JavaScript expressions to the shared script helpers. An instance wraps a computing scope
 * and forwards each call either to ScriptBuiltin or to that scope. registerFunctions evaluates
 * global JavaScript wrappers that call these methods through a variable named __builtin__. That
 * name must therefore resolve to an instance of this class whenever a script runs. createJsContext
 * pairs the shared engine context with per-evaluation bindings, where such an instance can be
 * placed.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import javax.script.Bindings
import javax.script.ScriptContext
import javax.script.ScriptEngine
import javax.script.SimpleScriptContext

import kd.bos.olapServer.computingEngine.IComputingScope

class JavaScriptBuiltin(private val scope: IComputingScope) {
    fun decimal(value: Any?): Any? {
        return ScriptBuiltin.decimal(value)
    }

    fun abs(value: Any?): Any? {
        return ScriptBuiltin.abs(value)
    }

    fun getValue(dimAndMembers: String): Any? {
        return scope.getValue(dimAndMembers)
    }

    fun isEmpty(value: Any?): Boolean {
        return ScriptBuiltin.isEmpty(value)
    }

    fun round(value: Any?, digits: Int): Any? {
        return ScriptBuiltin.round(value, digits)
    }

    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?): Any? {
        return ScriptBuiltin.div(left, right, valueOnRightIsZero)
    }

    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?, digits: Int): Any? {
        return ScriptBuiltin.div(left, right, valueOnRightIsZero, digits)
    }

    companion object {
        /**
         * registerFunctions evaluates the wrapper functions into this context's engine-scope
         * bindings. Every context built by createJsContext reads those same bindings as its engine
         * scope, so the wrappers are visible to all of them.
         */
        private val engineContext = SimpleScriptContext()

        fun createJsContext(binding: Bindings) : ScriptContext {
            return JavaScriptContext(engineContext, binding)
        }

        fun registerFunctions(engine: ScriptEngine) {
            // The div wrapper picks the Kotlin overload from arguments.length, so div(l, r, z)
            // calls the unrounded three-argument form.
            val js = """function decimal (c){ return __builtin__.decimal(c); }
                |function abs (c){ return __builtin__.abs(c); }
                |function value (c){ return __builtin__.getValue(c); }
                |function v (c){ return __builtin__.getValue(c); }
                |function isEmpty(c){ return __builtin__.isEmpty(c); }
                |function round(v,d){ return __builtin__.round(v,d); }
                |function div(l,r,z,d){ return arguments.length < 4 ? __builtin__.div(l,r,z) : __builtin__.div(l,r,z,d); }""".trimMargin()
            engine.eval(js, engineContext)
        }
    }
}
