/*
 * Implements a script context that layers per-evaluation bindings over a shared engine context.
 * Engine-scope reads and writes go to the engine context's engine bindings, captured at
 * construction. Global-scope reads and writes go to the bindings supplied by the caller. The
 * reader, the writers and the scope list are delegated to the engine context. Lookups that name no
 * scope check engine scope first, so an engine-scope entry hides a global one with the same name.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import java.io.Reader
import java.io.Writer

import javax.script.Bindings
import javax.script.ScriptContext

class JavaScriptContext(private var engineContext: ScriptContext, private var globalScope: Bindings?)
    : ScriptContext {
    /**
     * This is cached from engineContext. A setBindings call for engine scope updates both this
     * field and engineContext, so the two stay in step.
     */
    private var engineScope = engineContext.getBindings(ScriptContext.ENGINE_SCOPE)

    override fun getWriter(): Writer {
        return engineContext.getWriter()
    }

    override fun removeAttribute(name: String?, scope: Int): Any? {
        checkName(name)
        return when(scope) {
            ScriptContext.ENGINE_SCOPE -> engineScope.remove(name)
            // With no global bindings, removal returns null instead of throwing.
            ScriptContext.GLOBAL_SCOPE -> globalScope?.remove(name)
            else -> throw IllegalArgumentException("Illegal scope value.")
        }
    }

    override fun getErrorWriter(): Writer {
        return engineContext.getErrorWriter()
    }

    override fun getAttribute(name: String?): Any? {
        checkName(name)
        // A name present in engine scope with a null value still returns null here and does not
        // fall through to global scope.
        if(engineScope.containsKey(name)) {
            return getAttribute(name, ScriptContext.ENGINE_SCOPE)
        }
        else if(globalScope?.containsKey(name) == true) {
            return getAttribute(name, ScriptContext.GLOBAL_SCOPE)
        }
        else {
            return null
        }
    }

    override fun setReader(reader: Reader) {
        engineContext.setReader(reader)
    }

    override fun getScopes(): MutableList<Int> {
        return engineContext.getScopes()
    }

    override fun getAttributesScope(name: String?): Int {
        checkName(name)
        // A result of -1 means the name is in neither scope.
        return if(engineScope.containsKey(name)) {
            ScriptContext.ENGINE_SCOPE
        }
        else if (globalScope?.containsKey(name) == true) {
            ScriptContext.GLOBAL_SCOPE
        }
        else {
            -1
        }
    }

    override fun getReader(): Reader {
        return engineContext.getReader()
    }

    override fun setWriter(writer: Writer?) {
        engineContext.setWriter(writer)
    }

    override fun setErrorWriter(writer: Writer?) {
        engineContext.setErrorWriter(writer)
    }

    override fun getBindings(scope: Int): Bindings? {
        return when(scope) {
            ScriptContext.ENGINE_SCOPE -> engineScope
            ScriptContext.GLOBAL_SCOPE -> globalScope
            else -> throw IllegalArgumentException("Illegal scope value.")
        }
    }

    override fun setAttribute(name: String?, value: Any?, scope: Int) {
        checkName(name)
        when (scope) {
            ScriptContext.ENGINE_SCOPE -> engineScope[name] = value
            // When the global bindings are null, the write has no effect.
            ScriptContext.GLOBAL_SCOPE -> globalScope?.set(name, value)
            else -> throw IllegalArgumentException("Illegal scope value.")
        }
    }

    override fun getAttribute(name: String?, scope: Int): Any? {
        checkName(name)
        return when(scope) {
            ScriptContext.ENGINE_SCOPE -> engineScope[name]
            ScriptContext.GLOBAL_SCOPE -> globalScope?.get(name)
            else -> throw IllegalArgumentException("Illegal scope value.")
        }
    }

    override fun setBindings(bindings: Bindings?, scope: Int) {
        when (scope) {
            ScriptContext.ENGINE_SCOPE -> {
                // Engine scope must exist. Global scope may be set to null, after which global
                // reads return null and global writes have no effect.
                if (bindings == null) {
                    throw NullPointerException("Engine scope cannot be null.")
                }
                engineContext.setBindings(bindings, scope)
                engineScope = bindings
            }
            ScriptContext.GLOBAL_SCOPE -> globalScope = bindings
            else -> throw IllegalArgumentException("Invalid scope value.")
        }
    }

    companion object {
        /**
         * Only an empty name is rejected here; a null name passes and is looked up as it stands.
         */
        private fun checkName(name: String?) {
            name?.let {
                require(!it.isEmpty()) { "name cannot be null or empty" }
            }
        }
    }
}
