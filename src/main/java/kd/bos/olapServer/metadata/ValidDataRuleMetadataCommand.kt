/*
 * Applies a metadata command that replaces a cube's valid-data rules. execute checks the command
 * type and resolves the cube name from the owner name. Inside a writer context it runs the only
 * accepted action, repair, and then saves; any other action throws. Afterwards the workspace
 * metadata is refreshed as an alter, and the invalid-data bitmap is rebuilt over all rows when the
 * cube has data and had rules before or has them now.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.DefaultValidDataRuleMetadataItem
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.ValidDataRuleMetadataItem
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DefaultValidDataRuleBuilder
import kd.bos.olapServer.metadata.builds.ValidDataRuleBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

/**
 * @Description 有效数据规则数据源命令
 */
class ValidDataRuleMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo,
                                   private val olapWorkspace: OlapWorkspace,
                                   private val cubeWorkspace: CubeWorkspace) {
    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.ValidDataRule)
        val cubeName = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCmdInfo.ownerUniqueName, MetadataTypes.ValidDataRule)[0]
        // Counted before the rewrite, so that removing every rule still triggers the rebuild
        // below.
        val beforeRuleCount  = cubeWorkspace.metadata.validDataRules.count
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            when (metadataCmdInfo.action) {
                CommandTypes.repair -> repairValidDataRule(cubeBuilder, cubeName)
                else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
            }
            context.save()
        }
        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
        //全量修复一次索引
        if (cubeWorkspace.rowCount > 0L && (beforeRuleCount > 0 || cubeWorkspace.metadata.validDataRules.count > 0)) {
            InvalidDataMinBitmapBuilder(cubeWorkspace).build()
        }
        return null
    }

    private fun repairValidDataRule(cubeBuilder: CubeBuilder, cubeName: String) {
        //断言 CubeBuilderName must equals CubeName
        require(cubeBuilder.name == cubeName)
        //根据命令项构建ValidDataRule
        val rules = ArrayList<ValidDataRuleBuilder>()
        // Every item is checked and turned into a builder before any existing rule is removed. A
        // bad item therefore throws while the builder's rules are untouched. Validation runs
        // against the currently loaded cube metadata, not the builder.
        for (item in metadataCmdInfo.items) {
            if (item !is ValidDataRuleMetadataItem) throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_1, cubeBuilder.name, metadataCmdInfo)
            val ruleName = item.name
            StringValidator.validate(ruleName)
            val builder = createValidDataRuleBuilder(cubeBuilder, item)
            //校验有效数据规则
            builder.validate(cubeWorkspace.metadata)
            rules.add(builder)
        }

        //删除元数据中的ValidDataRules
        val removeRules = cubeBuilder.validDataRules.map { it.name  }
        for(name in removeRules)
        {
            cubeBuilder.validDataRules.remove(name)
        }
        require(cubeBuilder.validDataRules.size == 0)
        //添加元数据中的ValidDataRules
        cubeBuilder.validDataRules.addAll(rules)
    }

    private fun createValidDataRuleBuilder(cubeBuilder: CubeBuilder, item: ValidDataRuleMetadataItem): ValidDataRuleBuilder {
        val cube = cubeWorkspace.metadata
        return when (item) {
            is DefaultValidDataRuleMetadataItem -> DefaultValidDataRuleBuilder.from(item, cube, cubeBuilder, metadataCmdInfo)
            else -> throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_1, cubeBuilder.name, metadataCmdInfo)
        }
    }

}
