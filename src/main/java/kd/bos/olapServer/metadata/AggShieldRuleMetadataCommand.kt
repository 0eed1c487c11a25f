/*
 * Applies one metadata command (create, drop or repair) to the aggregation shield rules of a
 * single cube. execute checks the command type, resolves the cube name from the owner name, and
 * opens a writer context whose cube builder all the action methods edit in place. Each item in the
 * command is handled in turn, and the first bad item throws. Because save is reached only after
 * the whole loop, a failure never reaches save. The workspace is told to refresh the cube's
 * metadata only after the context is closed.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.AggShieldRuleBlackListMetadataItem
import kd.bos.olapServer.dataSources.AggShieldRuleDataPartitionMetadataItem
import kd.bos.olapServer.dataSources.AggShieldRuleMetadataItem
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

class AggShieldRuleMetadataCommand(private val metadataCommandInfo: MetadataCommandInfo,
                                   private val olapWorkspace: OlapWorkspace,
                                   private val cubeWorkspace: CubeWorkspace) {

    fun execute(): CellSet? {
        require(metadataCommandInfo.metadataType == MetadataTypes.AggShieldRule)
        // The validator returns an array, and its first element is taken as the cube name; that
        // name is then used in every error message and in the final metadata update.
        val cubeName = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCommandInfo.ownerUniqueName, MetadataTypes.AggShieldRule)[0]
        // use closes the context even when an action throws, so save below runs only when every
        // item passed.
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder: CubeBuilder = context.cubeBuilder
            when (metadataCommandInfo.action) {
                CommandTypes.create -> this.createAggShieldRule(cubeBuilder, cubeName)
                CommandTypes.drop -> this.dropAggShieldRule(cubeBuilder, cubeName)
                CommandTypes.repair -> this.repairAggShieldRule(cubeBuilder, cubeName)
                else -> throw Res.getRuntimeException(Res.CommonException_7, *arrayOf(metadataCommandInfo.action))
            }
            context.save()
        }
        // Runs after the context is closed, so the refresh sees what save wrote.
        this.olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
        return null
    }

    /**
     * Rules are added one by one, so a later item is checked against the ones added before it: two
     * items both named R in one command fail on the second with the duplicate-name error.
     */
    private fun createAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        for (item in this.metadataCommandInfo.items) {
            if (item !is AggShieldRuleMetadataItem) {
                throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_4, *arrayOf(this.metadataCommandInfo))
            }
            cubeBuilder.aggShieldRules.add(this.createAggShieldRuleBuilder(cubeName, cubeBuilder, item))
        }
    }

    /**
     * Shared by create and repair, and it rejects a name that already exists, so callers that
     * replace a rule must remove it first.
     */
    private fun createAggShieldRuleBuilder(cubeName: String, cubeBuilder: CubeBuilder, item: AggShieldRuleMetadataItem): AggShieldRuleBuilder {
        val ruleName = item.name
        StringValidator.validate(ruleName)
        if (cubeBuilder.aggShieldRules.contains(ruleName)) {
            throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_1, *arrayOf(cubeName, ruleName))
        } else {
            // Only the black-list and data-partition item kinds can build a rule; any other
            // subtype of AggShieldRuleMetadataItem fails with the same error as a wrong item type.
            return when (item) {
                is AggShieldRuleBlackListMetadataItem -> item.createBuilder(cubeBuilder, this.metadataCommandInfo)
                is AggShieldRuleDataPartitionMetadataItem -> item.createBuilder(cubeBuilder, this.metadataCommandInfo)
                else -> throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_4, *arrayOf(this.metadataCommandInfo))
            }
        }
    }

    private fun dropAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        for (item in this.metadataCommandInfo.items) {
            if (item !is AggShieldRuleMetadataItem) {
                throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_4, *arrayOf(this.metadataCommandInfo))
            }
            val ruleName = item.name

            StringValidator.validate(ruleName)
            // Dropping a name that does not exist fails, so drop has no "if exists" behaviour.
            if (!cubeBuilder.aggShieldRules.contains(ruleName)) {
                throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_5, *arrayOf(cubeName, ruleName))
            }

            // check if the rule is used by dimension members;
            val dimensionIterator = cubeBuilder.dimensions.iterator()

            while (dimensionIterator.hasNext()) {
                val dimension = dimensionIterator.next()
                val memberIterator = dimension.members.iterator()

                while (memberIterator.hasNext()) {
                    val member = memberIterator.next()
                    // The match ignores case, so a member whose rule is "RULE1" blocks dropping
                    // "rule1".
                    if (ruleName.equals(member.aggShieldRule, ignoreCase = true)) {
                        throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_6, *arrayOf(cubeName, dimension.name, member.name, ruleName))
                    }
                }
            }

            // Removal happens only after every dimension and member has been scanned without
            // finding a reference.
            cubeBuilder.aggShieldRules.remove(ruleName)
        }
    }

    /**
     * Rebuilds an existing rule from the item, keeping its name but replacing its definition.
     */
    private fun repairAggShieldRule(cubeBuilder: CubeBuilder, cubeName: String) {
        for (item in this.metadataCommandInfo.items) {
            if (item !is AggShieldRuleMetadataItem) {
                throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_4, *arrayOf(this.metadataCommandInfo))
            }
            val ruleName = item.name
            StringValidator.validate(ruleName)
            if (!cubeBuilder.aggShieldRules.contains(ruleName)) {
                throw Res.getRuntimeException(Res.AggShieldRuleMetadataCommandException_5, *arrayOf(cubeName, ruleName))
            }

            // Must come before the rebuild, because createAggShieldRuleBuilder throws if the name
            // is still present.
            cubeBuilder.aggShieldRules.remove(ruleName)
            val newRuleBuilder = this.createAggShieldRuleBuilder(cubeName, cubeBuilder, item)
            cubeBuilder.aggShieldRules.add(newRuleBuilder)
        }
    }
}
