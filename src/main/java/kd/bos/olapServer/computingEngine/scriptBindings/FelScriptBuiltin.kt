/*
 * Defines a group of Fel functions and adds them to an engine through registerFunctions. Each
 * function checks its argument count, and where needed the argument type, then delegates to
 * ScriptBuiltin. The value-reading functions instead fetch the IComputingScope that
 * FelObjectBinding stores under "__builtin__" and read a value by its string key. The context
 * passed to them must therefore hold a computing scope under that name, or the cast in call fails.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.tools.Res
import kd.olap.fel.FelEngine
import kd.olap.fel.context.FelContext
import kd.olap.fel.function.CommonFunction

object FelScriptBuiltin {
    /**
     * Used by both value and v. The checks run in order: a missing or null first argument, then
     * extra arguments, then a non-string argument. So value() and value(null) raise the
     * null-argument error, value("a", "b") fails on count, and value(1) fails on type. The string
     * is passed unchanged to the scope for lookup.
     */
    private fun valueFel(scope: IComputingScope, arguments: Array<out Any?>): Any? {
        if(arguments.isEmpty() || arguments[0] == null) {
            throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "value(v : object) : object")
        }
        if(arguments.size > 1) {
            throw Res.getRuntimeException(Res.ScriptBuiltException_2, "value")
        }
        if(arguments[0] !is String) {
            throw Res.getRuntimeException(Res.ScriptBuiltException_3, "value", 1, "string")
        }
        return scope.getValue(arguments[0] as String)
    }

    /**
     * Must run on an engine before it evaluates expressions that call these names. Object
     * initialization has already created every function instance by the time this is called.
     */
    fun registerFunctions(engine: FelEngine) {
        engine.addFun(valueFun)
        engine.addFun(vFun)
        engine.addFun(decimalFun)
        engine.addFun(absFun)
        engine.addFun(isEmptyFun)
        engine.addFun(roundFun)
        engine.addFun(divFun)
    }

    private val valueFun = object : CommonFunction() {
        override fun getName(): String {
            return "value"
        }

        override fun call(arguments: Array<out Any?>, context: FelContext): Any? {
            // Any context that lacks an IComputingScope under "__builtin__" makes this cast throw.
            val scope = context.get("__builtin__") as IComputingScope
            return valueFel(scope, arguments)
        }

    }

    private val vFun = object : CommonFunction() {
        override fun getName(): String {
            return "v"
        }

        override fun call(arguments: Array<out Any?>, context: FelContext): Any? {
            // Alias of value with identical checks and lookup.
            val scope = context.get("__builtin__") as IComputingScope
            return valueFel(scope, arguments)
        }

    }

    private val decimalFun = object : CommonFunction() {
        override fun getName(): String {
            return "decimal"
        }

        override fun call(arguments: Array<out Any?>, context: FelContext): Any {
            // Only the count is checked; any value, including null, is handed to
            // ScriptBuiltin.decimal.
            if(arguments.size != 1)
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "decimal(value: object): object")
            return ScriptBuiltin.decimal(arguments[0])
        }

    }

    private val absFun = object: CommonFunction() {
        override fun getName(): String {
            return "abs"
        }

        override fun call(arguments: Array<out Any?>, context: FelContext): Any? {
            if(arguments.size != 1) {
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "abs(value: object): object")
            }
            return ScriptBuiltin.abs(arguments[0])
        }
    }

    private val isEmptyFun = object: CommonFunction() {
        override fun getName(): String {
            return "isEmpty"
        }

        override fun call(arguments: Array<out Any?>, context: FelContext): Any {
            if(arguments.size != 1) {
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "isEmpty(value : object) : bool")
            }
            return ScriptBuiltin.isEmpty(arguments[0])
        }
    }

    private val roundFun = object : CommonFunction() {
        override fun getName(): String {
            return "round"
        }

        override fun call(arguments: Array<out Any?>, context: FelContext): Any? {
            if(arguments.size != 2) {
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1, "round(value : object, digits : int) : object")
            }
            val value = arguments[0]
            // Any Number is accepted and converted with toInt, which truncates toward zero. For
            // example, round(x, 2.9) uses 2 digits, while a string or null digits argument is
            // rejected.
            val digits = when(arguments[1]) {
                is Int -> (arguments[1] as Int).toInt()
                is Number -> (arguments[1] as Number).toInt()
                else -> throw Res.getRuntimeException(Res.ScriptBuiltException_3, "round", 2, "int")
            }
            return ScriptBuiltin.round(value, digits)
        }
    }

    private val divFun = object : CommonFunction() {
        override fun getName(): String {
            return "div"
        }

        override fun call(arguments: Array<out Any?>, context: FelContext): Any? {
            // Three arguments select the unrounded division and a fourth adds a digit count. The
            // third argument is forwarded unchanged in both forms.
            if(arguments.size != 3 && arguments.size != 4) {
                throw Res.getNullPointerException(Res.ScriptBuiltinException_1,
                    "div(left : object, right : object, valueOnRightIsZero : object [, digits : int]) : object")
            }
            val left = arguments[0]
            val right = arguments[1]
            val valueOnRightIsZero = arguments[2]
            if(arguments.size == 4) {
                // This uses the same conversion as round's digits, so a Double 1.7 becomes 1
                // digit.
                val digits = when(arguments[3]) {
                    is Int -> (arguments[3] as Int).toInt()
                    is Number -> (arguments[3] as Number).toInt()
                    else -> throw Res.getRuntimeException(Res.ScriptBuiltException_3, "round", 4, "int")
                }
                return ScriptBuiltin.div(left, right, valueOnRightIsZero, digits)
            }
            else {
                return ScriptBuiltin.div(left, right, valueOnRightIsZero)
            }
        }

    }
}
