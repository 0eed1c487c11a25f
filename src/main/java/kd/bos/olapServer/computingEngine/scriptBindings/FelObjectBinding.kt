/*
 * Exposes cube members and script variables to a Fel expression through one name lookup. A name
 * found in the member collection reads that member's value from the computing scope. Any other
 * name falls back to a local variable map. Writes to a member name are refused, so script
 * variables cannot shadow members. The scope itself is stored under "__builtin__" at construction,
 * and the Fel builtin functions read it back from there to resolve values.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import kd.bos.olapServer.computingEngine.Factor
import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.tools.Res
import kd.olap.fel.context.FelContext
import kd.olap.fel.context.Var

class FelObjectBinding(private val members: MemberCollection?, private val scope: IComputingScope): FelContext {
    /**
     * Holds only non-member names, because set and setVar reject member names before writing here
     * whenever a member collection is given.
     */
    private val felVarMap = HashMap<String, Var>()

    init {
        set("__builtin__", scope)
    }

    fun get(factor: Factor): Any? {
        return scope.getValue(factor)
    }

    override fun get(name: String?): Any? {
        if(members != null && name != null) {
            val member = members.tryGet(name)
            if (member != null) {
                return scope.getValue(member)
            }
        }
        return felVarMap[name]?.value
    }

    override fun getVar(name: String?): Var? {
        if(members != null && name != null) {
            val member = members.tryGet(name)
            if (member != null) {
                return Var(name, scope.getValue(member))
            }
        }
        return felVarMap[name]
    }

    override fun set(name: String, value: Any) {
        if(members != null && members.contains(name)) {
            throw Res.getRuntimeException(Res.FelObjectBindingException_1, name)
        }
        felVarMap[name] = Var(name, value)
    }

    override fun setVar(variable: Var) {
        if(members != null && members.contains(variable.name)) {
            throw Res.getRuntimeException(Res.FelObjectBindingException_1, variable.name)
        }
        felVarMap[variable.name] = variable
    }
}
