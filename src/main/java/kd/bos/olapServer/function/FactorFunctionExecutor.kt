/*
 * Builds a one-level tree of factor nodes for a dimension, or for a single member of it, and
 * returns the root's children as JSON under "result". The "path" parameter is split by
 * OverrideData.parseSplitData: two parts mean a dimension and a member, and any other outcome
 * treats the whole path as the dimension name. Each chosen member becomes a node holding its name,
 * storage type code and shield rule. When the member's calc expression is an AggLambdaBuilder, the
 * node gets one child per factor, tagged with that factor's aggregation operator code. All builder
 * reads happen inside a writer context closed by use.
 */
package kd.bos.olapServer.function

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.computingEngine.OverrideData
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

class FactorFunctionExecutor:IFunctionExecutor {
    override val name: String get() {
        return "getFactors"
    }

    override val description: String get() {
        return Res.FactorFunctionExecutorDescription
    }

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
        // The path is read before the null check, but both the null workspace and the empty path
        // are rejected before any metadata is opened.
        val path = getPath(parameters)
        val resultBag = PropertyBag()
        cubeWorkspace ?: throw Res.getNullPointerException(Res.CubeWorkspaceNullException)
        if (path.isEmpty()) throw Res.getRuntimeException(Res.FactorFunctionExecutorException_2)

        cubeWorkspace.metadataStorage.createWriterContext().use {
            val cubeBuilder = it.cubeBuilder

            // the path is a dimension name, optionally followed by a member name
            val pathSplit = OverrideData.parseSplitData(path)
            // Only an exact two-part split is taken as dimension plus member; one part, or three
            // or more, falls back to the unsplit path.
            val (dimName, memberName) = if (pathSplit.size==2) {
                Pair(pathSplit[0], pathSplit[1])
            } else {
                Pair(path, "")
            }

            val dimensionBuilder = cubeBuilder.dimensions[dimName]
            val rootNode = FactorNode(dimensionBuilder.name)
            // An empty member name selects every member of the dimension; otherwise only the named
            // member is used.
            when {
                memberName.isEmpty() -> {
                    dimensionBuilder.members.forEach {
                        buildFactors(it, rootNode)
                    }
                }
                else -> {
                    // tryGet yields null for an unknown member, which leaves the root without
                    // children, so the result is an empty list instead of an error.
                    val member = dimensionBuilder.members.tryGet(memberName)
                    if (member != null) {
                        buildFactors(member, rootNode)
                    }
                }
            }

            // Only the root's children are serialized, not the root node that carries the
            // dimension name.
            val result = JsonHelper.mapper.writeValueAsString(rootNode.factors)
            setResult(resultBag, result)
        }

        return resultBag
    }

    /**
     * Adds one node for the member to the dimension node, with that member's direct factors as
     * children. It does not descend any further.
     */
    private fun buildFactors(member: MemberBuilder, dimNode: FactorNode) {
        val memNode = FactorNode(member.name,
                storageType = member.storageType.code,
                aggShieldRule = member.aggShieldRule ?: "all")
        val calcExpression = member.calcExpression
        // Calc expressions of other kinds contribute no factors, so such a member appears as a
        // node with no children.
        if (calcExpression is AggLambdaBuilder) {
            calcExpression.factors.forEach { factor->
                memNode.addChildren(FactorNode(factor.name, factor.aggOperator.getCode().toString()))
            }
        }
        dimNode.addChildren(memNode)
    }

    private fun getResult(propertyBag: PropertyBag) = propertyBag["result"]
    private fun setResult(propertyBag: PropertyBag, value: String) {
        propertyBag["result"] = value
    }
    private fun getPath(parameters: ImmutablePropertyBag) = parameters["path"]

    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description, false).apply {
            // Declares the single input read by getPath; execute throws when it is empty.
            addParameter(FunctionInfo.ParameterItem("path", Res.FactorFunctionExecutorParam_1))
            addResult(FunctionInfo.ResultItem("result", null, "json"))
        }
    }
}
