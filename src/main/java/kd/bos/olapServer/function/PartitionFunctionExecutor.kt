/*
 * Reports which dimensions partition the bound cube, as one comma-separated string under the key
 * partition.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

class PartitionFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getPartition"

    override val description: String
        get() = Res.PartitionFunctionExecutorDescription

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // The function needs a cube; without a cube workspace it throws instead of returning an
        // empty reply.
        if (cubeWorkspace == null)
            throw Res.getNullPointerException(Res.CubeWorkspaceNullException)

        val result = PropertyBag()
        val cube = cubeWorkspace.metadata

        // When partitioning is off, the reply is empty and has no partition key.
        if (cube.enabledPartition) {
            val dims = cubeWorkspace.metadata.partition.partitionDimensions
            // Names keep the order of the partition dimensions, so Year then Entity gives
            // "Year,Entity".
            result["partition"] = Array<String>(dims.count) { dims[it].name }.joinToString(",")
        }

        return result
    }

    override fun getFunctionInfo(): FunctionInfo
        = FunctionInfo(name, description, true, false)
                .addResult(FunctionInfo.ResultItem("partition", null, "string"))
}
