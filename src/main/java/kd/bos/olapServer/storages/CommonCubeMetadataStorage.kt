/*
 * Attaches validation and metadata-changing logic to cube metadata events. `bind` routes each
 * event by its runtime type to a handler, and that handler passes closures to the event's
 * `before`, `core` or `after` hooks instead of acting at once. The `before` closures check names,
 * duplicate and missing factor references, operator limits for dynamic-calc members and reference
 * cycles; creating members also appends the new builders to the dimension. The `core` closures
 * change builders in place for member edits. For dropped dimensions they either rewrite cube
 * metadata through a writer context or hand off to a workspace rebuilder, then notify the OLAP
 * workspace.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.metadata.AggFactorMetadataCommand
import kd.bos.olapServer.metadata.AggShieldRule
import kd.bos.olapServer.metadata.DimensionMetadataCommand
import kd.bos.olapServer.metadata.DropDimensionCubeWorkspaceRebuilder
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.events.AlterMeasureEvent
import kd.bos.olapServer.metadata.events.AlterMemberEvent
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.DropDimensionEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.metadata.events.RepairPartitionEvent
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

/**
 * Holds no state of its own; every handler works only on the builders and workspaces carried by
 * the event it is given.
 */
object CommonCubeMetadataStorage {
    fun bind(event: MetadataEvent) {
        // The `when` is a statement with no else branch, so an event of any other type is ignored
        // without error.
        when (event) {
            is CreateDimensionEvent -> bindCreateDimension(event)
            is CreateMemberEvent -> bindCreateMember(event)
            is AlterMemberEvent -> bindAlterMember(event)
            is DropMemberEvent -> bindDropMember(event)
            is DropDimensionEvent -> bindDropDimension(event)
            is RepairPartitionEvent -> bindRepairPartition(event)
            is AlterMeasureEvent -> bindAlterMeasure(event)
        }
    }

    private fun bindCreateDimension(event: CreateDimensionEvent) {
        event.before {
            val dimName = event.dimBuilder.name
            StringValidator.validate(dimName)
        }
    }

    private fun bindCreateMember(event: CreateMemberEvent) {
        event.before {
            val dimBuilder = event.dimBuilder
            val newMemberBuilders = event.memberBuilders
            // Names are keyed in upper case so duplicates are found regardless of letter case,
            // e.g. "Sales" and "SALES" share the key "SALES".
            val existMemberMap = HashMap<String, MemberBuilder>()

            for (member in dimBuilder.members) {
                existMemberMap[member.name.uppercase()] = member
            }
            // 检查合法性及添加
            for (newMember in newMemberBuilders) {
                // `validateMember` also puts each new member into the map, so a second "A" in the
                // same batch collides with the first one.
                validateMember(newMember, dimBuilder, existMemberMap)
                dimBuilder.members.add(newMember)
            }
            // 检查是否存在引用的因子
            for (newMember in newMemberBuilders) {
                val expression = newMember.calcExpression
                if (expression is AggLambdaBuilder) {
                    for (factor in expression.factors) {
                        // 动态计算成员仅支持加减法
                        if (newMember.storageType == MemberStorageTypes.DynamicCalc
                            && factor.aggOperator != AggOperators.PLUS && factor.aggOperator != AggOperators.SUBTRACT
                        ) {
                            throw Res.getRuntimeException(
                                Res.memberMetadataCommandException_7,
                                newMember.name,
                                factor
                            )
                        }
                        val key = factor.name.uppercase()
                        val memberBuilder = existMemberMap[key]
                        if (memberBuilder == null) {
                            throw Res.getRuntimeException(
                                Res.aggFactorMetadataCommandException_9,
                                factor.name,
                                dimBuilder.name
                            )
                        }
                        // The factor takes the stored member's own spelling, e.g. a factor "sales"
                        // that resolves to member "Sales" becomes "Sales".
                        factor.name = memberBuilder.name
                    }
                }
            }

            // 循环计算检查
            for (item in newMemberBuilders) {
                // Cycle checks wait until all factor names are canonical, so references among the
                // new members are resolved the same way.
                if (item.calcExpression is AggLambdaBuilder) {
                    AggFactorMetadataCommand.checkMutualRefer(dimBuilder, item.name)
                }
            }

            // `require` throws `IllegalArgumentException` when the row count is negative.
            require(event.rowCount >= 0L)
        }
    }

    /**
     * Checks the name syntax, then registers the member in `existMembers` as a side effect. The
     * put happens before the duplicate test, so the map holds the new builder even when an
     * exception follows. "null" in any case is rejected as a name.
     */
    fun validateMember(
        memberBuilder: MemberBuilder,
        dimBuilder: DimensionBuilder,
        existMembers: HashMap<String, MemberBuilder>
    ) {
        val memberNm = memberBuilder.name
        StringValidator.validateMember(memberNm)
        val key = memberNm.uppercase()
        if (existMembers.put(key, memberBuilder) != null || memberNm.equals("null", true)) {
            throw Res.getRuntimeException(Res.memberMetadataCommandException_2, dimBuilder.name, memberNm)
        }

        // 检查是否存在引用的因子
        val exp = memberBuilder.calcExpression
        if (exp is AggLambdaBuilder) {
            // Factors with an id are deduplicated by id only, and factors without one by
            // upper-cased name. Two factors named "A" with different ids therefore both pass.
            val factorIdSet = HashSet<String>()
            val factorNameSet = HashSet<String>()

            for (factor in exp.factors) {
                val factorId = factor.id
                if (factorId != null) {
                    if (!factorIdSet.add(factorId)) {
                        throw Res.getNotSupportedException(Res.aggFactorMetadataCommandException_5, factor, memberBuilder.name)
                    }
                } else {
                    var factorName = factor.name.uppercase()
                    if (!factorNameSet.add(factorName)) {
                        throw Res.getNotSupportedException(Res.aggFactorMetadataCommandException_5, factor, memberBuilder.name)
                    }
                }
            }
        }
    }

    private fun bindAlterMember(event: AlterMemberEvent) {
        // Each triple holds the existing builder, a map of property changes, and optional factors
        // that replace the member's expression.
        event.before {
            for (triple in event.alterMembers) {
                val oldMemberBuilder = triple.first
                val newProperties = triple.second
                val repairFactors = triple.third

                if (newProperties.contains("newName")) {
                    val newName = newProperties["newName"]
                    val oldName = oldMemberBuilder.name
                    // 检查合法性
                    StringValidator.validateMember(newName)
                    val members = event.dimBuilder.members
                    // Renaming to a name already in the dimension is refused unless only the
                    // letter case changes, e.g. "sales" to "Sales" is allowed.
                    if (members.contains(newName) && oldName.uppercase() != newName.uppercase()) {
                        throw Res.getRuntimeException(Res.memberMetadataCommandException_4, oldName, newName)
                    }
                    if (newName == Member.Null) {
                        throw Res.getRuntimeException(Res.memberMetadataCommandException_5)
                    }
                }
                if (newProperties.contains("storageType")) {
                    val newType = MemberStorageTypes.codeToStorageType(newProperties["storageType"])
                    // When repair factors are supplied, the old expression will be replaced, so
                    // only an unrepaired expression must already use operators that dynamic calc
                    // supports.
                    if (newType == MemberStorageTypes.DynamicCalc && repairFactors == null) {
                        val expression = oldMemberBuilder.calcExpression
                        if (expression is AggLambdaBuilder) {
                            for (factor in expression.factors) {
                                if (!factor.aggOperator.isDynamicCalcSupportedType()) {
                                    throw Res.getRuntimeException(
                                        Res.memberMetadataCommandException_7,
                                        oldMemberBuilder.name,
                                        factor
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        event.core {
            var hasRepairFactors = false
            for (triple in event.alterMembers) {
                val oldMemberBuilder = triple.first
                val newProperties = triple.second
                val repairFactors = triple.third

                for (properties in newProperties) {
                    val key = properties.key
                    val value = properties.value

                    // An unknown key throws only here, in the `core` step, after earlier keys and
                    // earlier members of this event have already been applied.
                    when (key) {
                        "newName" -> {
                            val newName = newProperties["newName"]
                            val oldName = oldMemberBuilder.name
                            // The dimension's default member follows the rename.
                            if (event.dimBuilder.defaultMemberName == oldName) {
                                event.dimBuilder.defaultMemberName = newName
                            }
                            oldMemberBuilder.name = newName
                            // This is an exact, case-sensitive comparison against the old name.
                            // Factor names written by member creation use the member's own
                            // spelling, which is what makes such a match possible.
                            for (member in event.dimBuilder.members) {
                                val expr = member.calcExpression
                                if (expr is AggLambdaBuilder) {
                                    for (factor in expr.factors) {
                                        if (factor.name == oldName) {
                                            factor.name = newName
                                        }
                                    }
                                }
                            }
                        }
                        "storageType" -> {
                            val newType = MemberStorageTypes.codeToStorageType(newProperties["storageType"])
                            if (oldMemberBuilder.storageType != newType) {
                                oldMemberBuilder.storageType = newType
                            }
                        }
                        "aggShieldRule" -> {
                            // "All" in any letter case clears the rule to null; any other value is
                            // stored as given.
                            if (AggShieldRule.All.name.equals(value, ignoreCase = true)) {
                                oldMemberBuilder.aggShieldRule = null
                            } else {
                                oldMemberBuilder.aggShieldRule = value
                            }
                        }
                        else -> {
                            throw Res.getNotSupportedException(Res.memberMetadataCommandException_6, key)
                        }
                    }
                }
                if (repairFactors != null) {
                    hasRepairFactors = true;
                    // The expression is rebuilt from an empty `AggLambdaBuilder` using the
                    // supplied factors.
                    AggFactorMetadataCommand.createOrRepairExpression(
                        AggLambdaBuilder(),
                        event.dimBuilder,
                        oldMemberBuilder,
                        repairFactors
                    )
                }
            }
            // Cross-reference checks wait until every member of the event has been renamed and
            // repaired. They then run for every altered member, not only the repaired ones.
            if (hasRepairFactors) {
                for (triple in event.alterMembers) {
                    val oldMemberBuilder = triple.first

                    AggFactorMetadataCommand.checkMutualReferAndFixFactorName(event.dimBuilder, oldMemberBuilder)
                }
            }
        }
    }

    /**
     * Dropping a member registers no hooks here.
     */
    private fun bindDropMember(event: DropMemberEvent) {
        // do nothing
    }

    private fun bindDropDimension(event: DropDimensionEvent) {
        // 有数据且为分区维度或存在非默认成员数据时需要重建，否则只修改元数据
        event.core {
            val olapWorkspace = event.olapWorkspace
            val dimensionName = event.dimension.name
            // `&&` binds tighter than `||`: metadata alone is edited when there is no data, or
            // when the dimension is not a partition dimension and only its default member is in
            // use. A partition dimension with data takes the rebuild branch.
            if (event.isEmptyData || !event.isPartitionDimension && event.onlyDefaultMember) {
                val cubeName = event.cubeWorkspace.metadata.name

                // `use` closes the writer context even if saving fails; the workspace is notified
                // only after it is closed.
                event.cubeWorkspace.metadataStorage.createWriterContext().use {
                    val cubeBuilder = it.cubeBuilder
                    cubeBuilder.dimensions.remove(dimensionName)
                    if (event.isPartitionDimension) {
                        val partitionBuilder = cubeBuilder.partition
                        if (partitionBuilder is DimensionPartitionBuilder) {
                            // For example, partition dimensions [Year, Entity] become [Entity]
                            // when Year is dropped. Dropping the only one sets the partition to
                            // null.
                            val newPartitionDimensions = partitionBuilder.dimensions.filter {
                                it != dimensionName
                            }.toTypedArray()
                            if (newPartitionDimensions.isEmpty()) {
                                cubeBuilder.partition = null
                            } else {
                                partitionBuilder.dimensions = newPartitionDimensions
                            }
                        } else {
                            // A partition dimension is expected to sit in a
                            // `DimensionPartitionBuilder`; any other partition kind is refused.
                            throw NotSupportedException()
                        }
                    }
                    // Aggregation shield rules still naming the dropped dimension are cleaned
                    // before saving.
                    DimensionMetadataCommand.removeDimensionInAggShieldBuilder(
                        cubeBuilder.aggShieldRules,
                        dimensionName
                    )
                    it.save()
                }
                olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
            } else {
                // The flag is set before rebuilding, so the event reports a rebuild even if
                // `rebuild` throws.
                event.isRebuild = true
                DropDimensionCubeWorkspaceRebuilder(
                    olapWorkspace, event.cubeWorkspace,
                    event.dimension, event.isPartitionDimension
                ).use {
                    it.rebuild()
                }
            }
        }
    }

    private fun bindRepairPartition(event: RepairPartitionEvent) {
        event.before {
            val repairDimPartitionBuilder = event.dimPartitionBuilder
            // Every dimension named by the repaired partition must pass the same name check used
            // for new dimensions.
            for (dim in repairDimPartitionBuilder.dimensions) {
                StringValidator.validate(dim)
            }
        }
    }

    private fun bindAlterMeasure(event: AlterMeasureEvent) {
        // The loop runs at bind time, outside any hook. It registers one `after` closure for each
        // decimal measure being changed to `object`; other conversions register nothing here.
        for (measure in event.measures) {
            if (measure.dataType == OlapDataTypes.decimal && event.newDataType == OlapDataTypes.`object`) {
                event.after {
                    event.cubeWorkspace.metadataStorage.createWriterContext().use {
                        val cubeBuilder = it.cubeBuilder
                        val measureBuilder = cubeBuilder.measures[measure.name]
                        measureBuilder.dataType = event.newDataType
                        // The format is cleared, since it belonged to the decimal type.
                        measureBuilder.dataFormat = ""
                        it.save()
                    }
                    // This runs once per registered closure, so changing three decimal measures
                    // notifies the workspace three times.
                    event.olapWorkspace.updateMetadata(CommandTypes.alter, event.cubeName)
                }
            }
        }
    }
}
