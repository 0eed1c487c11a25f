/*
 * Supplies the values a cell formula reads while it is evaluated. The caller swaps in the current
 * computing unit, base row key and value array with switch, and each getValue overload resolves a
 * factor, override data, member or dimension/member string to an index into that array. Script
 * engines reach the scope through getInternalVariable, which returns lazily built JavaScript or
 * Fel bindings that hold this scope. Asking for the JavaScript context also makes missing values
 * read as zero instead of null.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.ComputeMode
import kd.bos.olapServer.computingEngine.Factor
import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.computingEngine.IComputingUnit
import kd.bos.olapServer.computingEngine.IFactorCollection
import kd.bos.olapServer.computingEngine.OverrideData
import kd.bos.olapServer.computingEngine.OverrideSingleData
import kd.bos.olapServer.computingEngine.scriptBindings.FelObjectBinding
import kd.bos.olapServer.computingEngine.scriptBindings.JavaScriptBuiltin
import kd.bos.olapServer.computingEngine.scriptBindings.JavaScriptObjectBindings
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

import org.decimal4j.immutable.Decimal6f

/**
 *    Type:脚本运行时
 *          单元格计算时可通过ComputingScope中对应的成员切换执行环境
 */
class ComputingScope(cube: Cube, private val mainDimension: Dimension?) : IComputingScope {
    private val cube :Cube = cube
    /**
     * Built only on first request; the bindings get this scope, so script lookups come back into
     * getValue.
     */
    private val jsContext by lazy {
        JavaScriptBuiltin.createJsContext(JavaScriptObjectBindings(mainDimension?.members,this))
    }
    private val felBindings by lazy {
        FelObjectBinding(mainDimension?.members,this)
    }

    /**
     * Set when the JS context is requested and never reset, so every later read on this instance
     * turns null and undefined into zero.
     */
    private var jsEngine = false

    private var _baseRowKey: IDimensionKeys = SimpleRowKey(cube)
    private var _values: Array<Any?> = emptyArray()
    private var _unit: IComputingUnit = EmptyUnit

    /**
     * Replaces only the values and keeps the current unit and row key.
     */
    fun switch(values: Array<Any?>) {
        _values = values
    }

    fun switch(unit: IComputingUnit, baseRowKey: IDimensionKeys, values: Array<Any?>) {
        _unit = unit
        _baseRowKey = baseRowKey
        _values = values
    }

    override fun getValue(factor: Factor): Any? {
        // An id outside the array, e.g. factor.id 5 with three values, reads as null, which
        // becomes zero in JS mode.
        return convertValue(if (factor.id in _values.indices) _values[factor.id] else null)
    }

    override fun getValue(data: OverrideData): Any? {
        return getValue(_unit.factors.getFactor(data))
    }

    override fun getValue(member: Member): Any? {
        if (mainDimension == null) {
            throw Res.getNullPointerException(Res.computingScopeException_1, member.name)
        } else {
            // Pins the main dimension to the member's position and resolves that through the
            // current unit's factors.
            val data = OverrideSingleData(cube.dimensions, mainDimension.position, member.position)
            return getValue(data)
        }
    }

    /**
     * In JS mode undefined and null both become Decimal6f.ZERO; otherwise undefined becomes null
     * and null stays null.
     */
    private fun convertValue(value: Any?): Any? {
        return if(jsEngine) {
            when(value) {
                undefined -> Decimal6f.ZERO
                null -> Decimal6f.ZERO
                else -> value
            }
        } else {
            when(value) {
                undefined -> null
                else -> value
            }
        }
    }

    override fun getValue(dimAndMembers: String): Any? {
        val factor = _unit.factors.getFactor(dimAndMembers)
        return getValue(factor)
    }

    /**
     * Index 0 returns the JS context and turns on zero conversion, index 1 returns the Fel
     * bindings, and any other index returns undefined.
     */
    override fun getInternalVariable(varIndex: Int): Any {
        return when(varIndex){
            JsComputingContext_Index -> {
                jsEngine = true
                jsContext
            }
            FelComputingContext_Index -> felBindings
            else -> undefined
        }
    }

    companion object {
        const val JsComputingContext_Index: Int = 0
        const val FelComputingContext_Index: Int = 1

    }

    /**
     * Stands in until the three-argument switch runs; its factors throw NotSupportedException, so
     * getValue by data, member or string fails before then.
     */
    private object EmptyUnit : IComputingUnit {
        override val computeMode: ComputeMode
            get() = ComputeMode.Default

        override val target: OverrideData
            get() = throw NotSupportedException()

        override val factors: IFactorCollection
            get() = throw NotSupportedException()

        override fun execute(scope: IComputingScope): Any? {
            throw NotSupportedException()
        }
    }
}
