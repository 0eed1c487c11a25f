/*
 * Dumps a snapshot of every JVM thread's stack as text, returned under the key result.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class ThreadTracesFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getThreadTraces"

    override val description: String
        get() = Res.ThreadTracesFunctionExecutor_Description

    override fun getFunctionInfo(): FunctionInfo
        = FunctionInfo(name, description, true, false)
                .addResult(FunctionInfo.ResultItem("result", null, "string"))

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // The map is taken once, so a thread that ends after the snapshot may still be listed,
        // which is why liveness is checked.
        val stackTraces = Thread.getAllStackTraces()
        val sb = StringBuilder()
        for ((key, value) in stackTraces) {
            val thread = key
            if (thread.isAlive) {
                val stack = value
                // Each live thread gets a header such as "main [1]: RUNNABLE", followed by one
                // tab-indented line per frame.
                sb.append(thread.name + " [" + thread.id + "]: " + thread.state.name).appendln()
                for (t in stack) {
                    sb.append("\t").append(t.toString()).appendln()
                }
            }

            // The blank separator is added for every entry, so a thread that died after the
            // snapshot leaves only an empty line.
            sb.appendln()
        }

        val result = PropertyBag()
        result["result"] = sb.toString()
        return result
    }
}
