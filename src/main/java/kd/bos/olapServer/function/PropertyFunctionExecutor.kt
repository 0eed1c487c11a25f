/*
 * Returns a copy of a cube's metadata properties. At server level the path selects the cube;
 * inside a cube, only the empty path, meaning the cube itself, yields properties.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class PropertyFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getProperties"

    override val description: String
        get() = Res.PropertyFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        val path = parameters.path
        val result = PropertyBag()
        if (cubeWorkspace == null) {
            // An empty path at server level names no cube, so the reply stays empty.
            if (path.length != 0) {
                val first = olapWorkspace.getCubeWorkspace(path)
                val addDataSourceProperties = first.metadata.properties
                addDataSourceProperties.copyTo(result)
            }
        } else {
            val target = cubeWorkspace.metadata
            // Inside a cube, a non-empty path matches nothing and returns an empty reply.
            if (path.length == 0) {
                target.properties.copyTo(result)
            }
        }

        return result
    }

    private val ImmutablePropertyBag.path: String
        get() = this["path"]


    override fun getFunctionInfo(): FunctionInfo
        = FunctionInfo(name, description, true).addParameter(FunctionInfo.ParameterItem("path", Res.PropertyFunctionExecutorParam_1))
}
