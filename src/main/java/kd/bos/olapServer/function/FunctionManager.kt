/*
 * Keeps the registry of function executors keyed by name, and rejects a second executor with the
 * same name. It registers by copying on write: register runs synchronized, copies the current map,
 * adds the new entry and swaps the reference. Lookups and listings read the current map without
 * locking. An unknown name in get or getFunctionInfo throws Res.FuntionManagerException_2 with
 * that name.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.tools.Res

/**
 * 所有函数集合管理类
 */
class FunctionManager {
    private var functions: Map<String, IFunctionExecutor>

    internal constructor(vararg functions: IFunctionExecutor) {
        val newFunctions = HashMap<String, IFunctionExecutor>()
        for (f in functions) {
            val name = f.name
            // put returns the executor already stored under the name, so a non-null result means
            // the varargs hold a duplicate name.
            val originFunction = newFunctions.put(name, f)
            if (originFunction != null) {
                val funtionManagerException_1 = Res.FuntionManagerException_1
                throw Res.getRuntimeException(funtionManagerException_1, name)
            }
        }

        this.functions = newFunctions
    }

    fun getFunctionInfo(name: String): FunctionInfo {
        @Suppress("NAME_SHADOWING") val function = functions[name]
        if (function == null) {
            val funtionManagerException_2 = Res.FuntionManagerException_2
            throw Res.getRuntimeException(funtionManagerException_2, name)
        }

        return function.getFunctionInfo()
    }

    fun getFunctionDefines(): Iterable<FunctionDefine> {
        // The defines follow HashMap iteration order, so no order is promised.
        return functions.values.map {
            FunctionDefine(it.name, it.description)
        }
    }

    @Synchronized
    fun register(function: IFunctionExecutor) {
        val oldFunctions = functions
        @Suppress("NAME_SHADOWING") val name = function.name
        if (oldFunctions.containsKey(name)) {
            val funtionManagerException_1 = Res.FuntionManagerException_1
            throw Res.getRuntimeException(funtionManagerException_1, name)
        }

        // A new map is built, so a reader holding the old map never sees it change during
        // iteration.
        val o = HashMap<String, IFunctionExecutor>(oldFunctions)
        o[name] = function
        functions = o
    }

    operator fun get(name: String): IFunctionExecutor {
        @Suppress("NAME_SHADOWING") val function = functions[name]
        if (function == null) {
            val funtionManagerException_2 = Res.FuntionManagerException_2
            throw Res.getRuntimeException(funtionManagerException_2, name)
        }

        return function
    }

    companion object {
        /**
         * Twelve built-in executors are registered here, and if two of them report the same name,
         * creation throws.
         */
        internal fun createDefault(): FunctionManager {
            return FunctionManager(
                CubeCountFunctionExecutor(),
                MetadataNamesFunctionExecutor(),
                PartitionFunctionExecutor(),
                PropertyFunctionExecutor(),
                FactorFunctionExecutor(),
                DynamicInfoFunctionExecutor(),
                AggShieldRuleFunctionExecutor(),
                CubeStructureFunctionExecutor(),
                DBStructureFunctionExecutor(),
                HealthReportFunctionExecutor(),
                ThreadTracesFunctionExecutor(),
                DefaultValidDataRuleFunctionExecutor()
            )
        }
    }
}
