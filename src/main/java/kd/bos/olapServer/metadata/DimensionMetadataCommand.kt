/*
 * Runs one dimension metadata command against a cube: execute checks that the command targets a
 * dimension, resolves the owning cube name and dispatches to create, alter or drop. Create and
 * alter change the cube through a writer context on the cube's metadata storage, save it, and then
 * report the cube to the OLAP workspace as altered. Drop only runs checks and then raises a
 * DropDimensionEvent carrying whether the cube has no rows and whether the dimension is a
 * partition dimension. The companion helpers check new names against existing dimensions and
 * measures, and strip a dropped dimension from agg-shield rules.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.DropDimensionEvent
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

class DimensionMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo,
                               private val olapWorkspace: OlapWorkspace,
                               private val cubeWorkspace: CubeWorkspace) {

    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType == MetadataTypes.Dimension)

        // Only the first element returned by the owner validation is used as the cube name, which
        // feeds the update notifications and error messages below.
        @Suppress("UNCHECKED_CAST")
        val cubeName = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCmdInfo.ownerUniqueName, MetadataTypes.Dimension)[0]

        when (metadataCmdInfo.action) {
            CommandTypes.create -> createDimension(cubeName)
            CommandTypes.alter -> alterDimension(cubeName)
            CommandTypes.drop -> dropDimension(cubeName)
            else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }
        // Every supported action returns no cell set; an unknown action throws before this line is
        // reached.
        return null
    }

    private fun createDimension(cubeName: String) {
        val dimName = metadataCmdInfo.name
        StringValidator.validate(dimName)

        // use closes the writer context even when a check inside throws, while save is called only
        // after every step inside has succeeded.
        cubeWorkspace.metadataStorage.createWriterContext().use {
            val cubeBuilder = it.cubeBuilder
            cubeBuilder.apply {
                // Aliases are checked before the dimension is added, because checkName also checks
                // dimName itself and would find the new dimension clashing with itself if it were
                // already added.
                val aliases = buildAliasesName(this, dimName, metadataCmdInfo.alias)
                // The row count taken before the change decides both the default member's ID and
                // whether a missing default member is allowed; e.g. a cube with 10 rows and an
                // empty DefaultMemberName must have AllowNull set.
                val currentRowCount = cubeWorkspace.rowCount
                val dimBuilder = this.dimensions.add(dimName).apply {

                    this.aliases = aliases

                    // 默认成员名存在且长度不为0
                    metadataCmdInfo.defaultMemberName.let {
                        if (it.isNotEmpty()) {
                            StringValidator.validateMember(it)
                            val defMember = this.members.add(it).apply {
                                // 立方体中已有数据时，默认成员使用空成员ID
                                if (currentRowCount > 0) this.id = Member.null_ID
                            }
                        } else {
                            // 如果上面没有添加默认成员，并且维度不允许空，并且原立方体中已经存在数据，在添加时就会报错
                            if (currentRowCount > 0 && !metadataCmdInfo.allowNull) {
                                throw RuntimeException("Create dimension($dimName at $cubeName) error, should set AllowNull = true if not set DefaultMemberName.")
                            }
                        }
                    }

                    this.allowNull = metadataCmdInfo.allowNull
                    this.defaultMemberName = metadataCmdInfo.defaultMemberName
                    this.continuousData = metadataCmdInfo.dimensionContinuousData
                    //复用第一个维度的indexFormat
                    this.indexFormat = if (cubeBuilder.dimensions.size > 0) {
                        cubeBuilder.dimensions.get(0).indexFormat
                    } else {
                        ""
                    }

                    this.repairProperties()
                }
                // The event is raised inside the writer context and before save, with the row
                // count from before the change.
                cubeWorkspace.metadataStorage.invokeEvent(CreateDimensionEvent(dimBuilder, currentRowCount))
            }
            it.save()
        }

        // The cube is reported as altered after saving, for a create as well as an alter.
        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
    }

    private fun alterDimension(cubeName: String) {
        cubeWorkspace.metadataStorage.createWriterContext().use {
            it.cubeBuilder.apply {
                // A command with no items alters the single dimension named by the command;
                // otherwise each item names a dimension with its own properties, and all of them
                // are applied before one save.
                if (metadataCmdInfo.items.isEmpty())
                    alterDimension(metadataCmdInfo.name, metadataCmdInfo.properties, this)
                else {
                    for (item in metadataCmdInfo.items) {
                        alterDimension(item.name, item.properties, this)
                    }
                }
            }
            it.save()
        }

        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
    }

    /**
     * Properties are applied one by one; only alias is supported, and any other key throws, even
     * if earlier properties in the bag were already applied to the builder.
     */
    private fun alterDimension(name: String, properties: PropertyBag, cubeBuilder: CubeBuilder) {
        properties.forEach {
            val propertyName = it.key
            val newValue = it.value
            when (propertyName) {
                "alias" -> {
                    cubeBuilder.dimensions[name].let {
                        // All split alias names are validated before anything on the dimension is
                        // changed.
                        val aliases = IAliasedItem.Utils.splitAliasFromCommand(name, newValue)
                        aliases.forEach {
                            StringValidator.validate(it)
                        }

                        // Aliases are cleared before the clash check and set again only after it
                        // passes, so a clash leaves the dimension with no aliases on the builder
                        // and the exception skips save.
                        it.aliases = emptyList()

                        aliases.forEach { aliasName ->
                            val conflictItem = cubeBuilder.dimensions.tryGet(aliasName) ?: cubeBuilder.measures.tryGet(aliasName)
                            if (conflictItem != null) throw Res.getRuntimeException(Res.dimensionMetadataCommandException_1, aliasName, cubeBuilder.name)
                        }

                        it.aliases = aliases

                        // The let block returns the dimension, and that value is not used.
                        it
                    }
                }
                else -> throw Res.getNotSupportedException(Res.memberMetadataCommandException_6, propertyName)
            }
        }
    }

    private fun dropDimension(cubeName: String) {
        val dimensionName = metadataCmdInfo.name

        val cube = cubeWorkspace.metadata
        // 维度不存在于当前立方体中
        if (!cube.dimensions.contains(dimensionName))
            throw Res.getRuntimeException(Res.dimensionMetadataCommandException_2, dimensionName, cubeName)

        val dimension = cube.dimensions[dimensionName]

        // Without partitioning the count is 0 and the flag is false, so the check below only
        // blocks dropping the cube's last dimension; e.g. with 4 dimensions of which 3 are
        // partition dimensions, dropping the one non-partition dimension throws (4 - 3 == 1),
        // while dropping a partition dimension is allowed.
        val (partitionDimensionCount, isPartitionDimension) = if (cube.enabledPartition) Pair(cube.partition.partitionDimensions.count,
                cube.partition.partitionDimensions.contains(dimension)) else Pair(0, false)
        // 要删除的维度若不是分区维度，则要检查在该立方体中是否只有一个非分区维度，如果只有一个非分区维度，将无法删除该维度
        if (!isPartitionDimension && cube.dimensions.count - partitionDimensionCount == 1)
            throw Res.getRuntimeException(Res.dimensionMetadataCommandException_3, dimension.name, cubeName)

        // 如果该维度在在某些计算成员中被引用作为FilterCollectin，则不能删除
        if (cube.validFilterCollection.contains(dimension))
            throw Res.getRuntimeException(Res.dimensionMetadataCommandException_4, dimensionName, cubeName)

        // Nothing is removed here directly; the event gets both workspaces, the dimension, whether
        // the cube has no rows and the partition flag.
        cubeWorkspace.metadataStorage.invokeEvent(DropDimensionEvent(olapWorkspace, cubeWorkspace, dimension, cubeWorkspace.rowCount == 0.toLong(), isPartitionDimension))
    }

    companion object {
        /**
         * Black-list rules lose the dropped name from their items, and data-partition rules are
         * removed entirely when the dropped dimension is Period or Year. Rule names are collected
         * first and removed after the loop, so the collection is not changed while it is being
         * iterated.
         */
        fun removeDimensionInAggShieldBuilder(aggShieldRules: CubeBuilder.AggShieldRuleBuilderCollection, dropDimensionName: String) {
            val removeRuleNames = ArrayList<String>()
            aggShieldRules.forEach {
                if (it is AggShieldRuleBlackListBuilder) {
                    it.items.let { items ->
                        if (items.contains(dropDimensionName)) {
                            // e.g. items [Entity, Period] with Period dropped become [Entity]; a
                            // rule whose items do not contain the name is left as it is.
                            it.items = items.filter { it != dropDimensionName }.toTypedArray()
                        }
                    }
                } else {
                    if (it is AggShieldRuleDataPartitionBuilder) {
                        if (dropDimensionName == "Period" || dropDimensionName == "Year")
                            removeRuleNames.add(it.name)
                    }
                }
            }
            removeRuleNames.forEach { aggShieldRules.remove(it) }
        }

        /**
         * The dimension name and every alias split from the command are validated and checked for
         * clashes before the aliases are returned, so a bad name throws before anything is added.
         */
        fun buildAliasesName(cubeBuilder: CubeBuilder, name: String, alias: String?): Collection<String> {
            checkName(cubeBuilder, name)
            val aliases = IAliasedItem.Utils.splitAliasFromCommand(name, alias)
            aliases.forEach {
                checkName(cubeBuilder, it)
            }

            return aliases
        }

        private fun checkName(cubeBuilder: CubeBuilder, name: String) {
            StringValidator.validate(name)
            // A clash with a dimension is reported before a clash with a measure, and each gets
            // its own message.
            if (cubeBuilder.dimensions.contains(name)) throw Res.getRuntimeException(Res.dimensionMetadataCommandException_1, name, cubeBuilder.name)
            else if (cubeBuilder.measures.contains(name)) throw Res.getRuntimeException(Res.measureMetadataCommandException_1, name, cubeBuilder.name)
        }
    }
}
