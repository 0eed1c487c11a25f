/*
 * Reports whether a metadata path exists and, when asked, lists the names beneath it as
 * newline-separated text. Execute branches on whether a cube workspace is bound, then on whether
 * the path is empty: at server level a path names a cube, inside a cube it names a measure or a
 * dimension. The builder field is shared by every name listing and emptied after each one.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class MetadataNamesFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getMetadataNames"

    override val description: String
        get() = Res.MetadataNamesFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val path = parameters.path
        val result = PropertyBag()
        val isReturnChild = parameters.ischildren
        // At server level an empty path is the root, which is reported as not existing but can
        // still list every cube name.
        if (cubeWorkspace == null) {
            if (path.length == 0) {
                result.exist = false
                if (isReturnChild) {
                    result.children = buildIteratorString(olapWorkspace.metadata.cubes.names)
                }
            } else {
                // A non-empty path is looked up as a cube name; on a hit, the cube's dimensions
                // and measures become the children.
                val cube = olapWorkspace.tryGet(path)
                if (cube != null) {
                    result.exist = true
                    if (isReturnChild) {
                        result.children = buildCubeChildren(cube.metadata)
                    }
                } else {
                    result.exist = false
                }
            }
        } else {
            if (path.length == 0) {
                result.exist = true
                if (isReturnChild) {
                    result.children = buildCubeChildren(cubeWorkspace.metadata)
                }
            } else {
                val cb = cubeWorkspace.metadata
                // Measures are checked before dimensions and give no children, so a name held by
                // both is treated as a measure.
                if (cb.measures.contains(path)) {
                    result.exist = true
                } else {
                    if (cb.dimensions.contains(path)) {
                        result.exist = true
                        if (isReturnChild) {
                            result.children = buildIteratorString(cb.dimensions[path].members.names)
                        }
                    } else {
                        result.exist = false
                    }
                }
            }
        }

        return result
    }

    private val ImmutablePropertyBag.path: String
        get() = this["path"]

    private val ImmutablePropertyBag.ischildren: Boolean
        get() = this["children"] == "true"

    private var PropertyBag.exist: Boolean
        get() = this["exist"] == "true"
        set(value) {
            // False is stored as an absent key rather than as "false", so the reply carries exist
            // only when it holds.
            if (value)
                this["exist"] = "true"
            else
                remove("exist")
        }

    private var PropertyBag.children: String
        get() = this["children"]
        set(value) {
            this["children"] = value
        }

    private fun buildCubeChildren(cube: Cube): String {
        val sb = StringBuilder()
        sb.append(buildIteratorString(cube.dimensions.names))
        // The trimmed dimension list and the measure list are split by one line break; with no
        // dimensions, the text starts with that break.
        sb.appendln()
        sb.append(buildIteratorString(cube.measures.names))
        return sb.toString()
    }

    private val sb = StringBuilder()

    // Joins the names one per line, reusing the shared builder.
    private fun buildIteratorString(iterator: Iterator<String>): String {
        while (iterator.hasNext()) {
            sb.appendln(iterator.next())
        }
        val result = sb.toString()
        // Emptying the builder here lets the next listing start fresh; trimEnd drops the final
        // line break, so names A and B give "A", a line break, then "B".
        sb.setLength(0)
        return result.trimEnd()
    }

    override fun getFunctionInfo(): FunctionInfo
        = FunctionInfo(name, description, true, true)
                .addParameter(FunctionInfo.ParameterItem("path", Res.MetadataNamesFunctionExecutorParam_1))
                .addParameter(FunctionInfo.ParameterItem("children", Res.MetadataNamesFunctionExecutorParam_2, "bool"))
                .addResult(FunctionInfo.ResultItem("exist", null, "bool"))
                .addResult(FunctionInfo.ResultItem("children", null, "string"))
}
