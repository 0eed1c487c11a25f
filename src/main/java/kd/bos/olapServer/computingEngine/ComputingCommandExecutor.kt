/*
 * Runs a computing command against an OLAP workspace and a cube workspace. run hands the whole
 * command to a ComputingTaskBuilder. getComputingUnit turns one FEL or JavaScript lambda
 * expression into an ExpressionComputingUnit through the matching parser. The companion object
 * holds one JavaScript engine and one FEL engine, each built on first use and shared by every
 * instance.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.computingEngine.batchTasks.ComputingTaskBuilder
import kd.bos.olapServer.computingEngine.scriptBindings.FelScriptBuiltin
import kd.bos.olapServer.computingEngine.scriptBindings.JavaScriptBuiltin
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.dataSources.JsLambdaExpression
import kd.bos.olapServer.dataSources.LambdaExpression
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.olap.fel.FelEngine
import kd.olap.fel.common.FelBuilder
import kd.olap.fel.security.RegexSecurityMgr

import javax.script.ScriptEngine

class ComputingCommandExecutor(private val command: ComputingCommandInfo,
                               private val olapWorkspace : OlapWorkspace,
                               private val cubeWorkspace: CubeWorkspace) {
    companion object {
        internal val jsScriptEngine: ScriptEngine by lazy {
            Bits.jdkAdapter.getJsScriptEngine().also { JavaScriptBuiltin.registerFunctions(it) }
        }

        /**
         * The FEL engine gets a RegexSecurityMgr built from a callable set holding one placeholder
         * name and a null second argument, and the FEL builtins are registered after that.
         */
        internal val felScriptEngine: FelEngine by lazy {
            FelBuilder.getFelEngine().also {
                val callableSet: MutableSet<String> = HashSet()
                callableSet.add("__avoid_empty__")
                val mgr = RegexSecurityMgr(callableSet,null)
                it.setSecurityMgr(mgr)
                FelScriptBuiltin.registerFunctions(it)
            }
        }
    }

    fun getComputingUnit(item: LambdaExpression): ExpressionComputingUnit {
        val cube = cubeWorkspace.metadata
        // An empty mainDimName gives a null main dimension; any other name is looked up in the
        // cube's dimensions, and both parsers receive the result.
        val mainDimension = command.mainDimName.let { if (it.isEmpty()) null else cube.dimensions[it] }

        // Any LambdaExpression subtype other than FEL or JavaScript is rejected with a
        // not-supported exception that names its class.
        return  when(item) {
            is FelLambdaExpression -> FelLambdaExpressionParser(cube, mainDimension).parse(item)
            is JsLambdaExpression -> JsLambdaExpressionParser(cube , mainDimension).parse(item)
            else -> throw Res.getNotSupportedException(Res.computingCommandExecutorException_2, item.javaClass.simpleName)
        }
    }

    fun run() {
        if (this.command.expressionItems.isNotEmpty()) {
            // A command with no expression items does nothing, and use closes the builder after
            // run, even when run throws.
            ComputingTaskBuilder(this.command, olapWorkspace, cubeWorkspace).use {
                it.run()
            }
        }

    }
}
