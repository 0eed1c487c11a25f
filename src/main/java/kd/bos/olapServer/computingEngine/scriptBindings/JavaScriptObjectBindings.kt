/*
 * Resolves script variable names for a computing scope. A name found in the member collection
 * reads its current value from the scope, and the reserved builtin key returns one shared
 * JavaScriptBuiltin. Any other name falls back to ordinary SimpleBindings storage.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import javax.script.SimpleBindings

import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.metadata.MemberCollection

class JavaScriptObjectBindings(
        private val members: MemberCollection?, private val scope: IComputingScope) : SimpleBindings() {

    private val builtin = JavaScriptBuiltin(scope)

    override fun get(key: String?): Any? {
        if (members != null && key != null) {
            val member = members.tryGet(key)
            if (member != null) {
                return scope.getValue(member)
            }
        }
        // Member lookup runs first, so a member named like the builtin key shadows the builtin
        // object.
        if (ScriptBuiltin.builtin == key) {
            return builtin
        }
        return super.get(key);
    }

    override fun containsKey(key: String?): Boolean {
        if (members != null && key != null && members.contains(key)) {
            return true
        }
        if (ScriptBuiltin.builtin == key) {
            return true
        }
        return super.containsKey(key)
    }
}
