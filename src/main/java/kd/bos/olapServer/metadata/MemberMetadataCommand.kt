/*
 * Applies create, alter and drop commands to the members of one dimension of a cube. execute
 * checks the owner name, splits it into cube and dimension names, and dispatches on the action.
 * Create and alter build MemberBuilders inside a metadata writer context, raise an event through
 * metadataStorage, and then save. Drop reads the loaded cube metadata and rejects members used by
 * valid filters. It then raises a DropMemberEvent and either removes the members from metadata
 * directly or rebuilds the workspace without them. Create and alter refresh the workspace metadata
 * in execute, while drop refreshes it inside its own branches.
 */
package kd.bos.olapServer.metadata

import java.util.BitSet

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.dataSources.AggFactorMetadataItem
import kd.bos.olapServer.dataSources.MemberMetadataItem
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.AggFactorMetadataItemBuilder
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.events.AlterMemberEvent
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IMeasureSelectField
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

/**
 * Bound to one MetadataCommandInfo and its workspaces, whose metadata type must be Member; the
 * chosen action runs when execute is called.
 */
class MemberMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace) {

    companion object {
        /**
         * Property key for renaming; checkProperties accepts it only on the single-member path,
         * where isSupportAlterName is true, and rejects it inside an items list.
         */
        const val AlterNewName = "newName"
        const val AggShieldRuleKey = "aggShieldRule"

        /**
         * Removes, by name, every factor in dropMember from each member whose calcExpression is an
         * AggLambdaBuilder; other expression kinds are left alone. dropMemberFromMetadata calls it
         * so that calculated members no longer refer to removed members.
         */
        fun deleteFactorInExp(dimBuilder:DimensionBuilder, dropMember:HashSet<String> ) {
            for (member in dimBuilder.members) {
                val exp = member.calcExpression
                if (exp is AggLambdaBuilder) {
                    val factors = exp.factors
                    factors.removeIf { factor -> dropMember.contains(factor.name) }
                }
            }
        }
    }

    fun execute():CellSet? {

        // require throws IllegalArgumentException when the command is for another metadata type.
        require(metadataCmdInfo.metadataType == MetadataTypes.Member)
        // The validator returns a pair that is destructured into the cube name and the dimension
        // name taken from ownerUniqueName.
        val (cubeName, dimensionName) = StringValidator.validateOwnerUniqueName(cubeWorkspace.metadata, metadataCmdInfo.ownerUniqueName, MetadataTypes.Member)
        when (metadataCmdInfo.action) {
            CommandTypes.create->{
                createMember(dimensionName)
            }
            CommandTypes.alter->{
                alterMember(dimensionName)
            }
            CommandTypes.drop->{
                dropMember(dimensionName)
            }
            else-> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }
        // Drop is skipped here because dropMember calls updateMetadata itself on the paths that
        // remove members from metadata.
        if( metadataCmdInfo.action!= CommandTypes.drop) {
            olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
        }
        // No cell set is produced for member commands, so the result is always null.
        return null
    }

    private fun createMember(dimensionName: String)
    {
        // use closes the writer context even when an exception is thrown; the changes are only
        // saved once it.save is reached.
        cubeWorkspace.metadataStorage.createWriterContext().use {
            var builder = it.cubeBuilder
            var dimBuilder = builder.dimensions[dimensionName]

            // Row count of the cube, read before the event and passed to CreateMemberEvent.
            val listCount = cubeWorkspace.rowCount
            val newMembers = ArrayList<MemberBuilder>()
            // Empty items means the command itself describes one member through name and
            // properties; otherwise each item is a member and the top-level name is not used.
            if( metadataCmdInfo.items.isEmpty()){
                //member本身
                val memberBuilder =  createMemberBuilder(metadataCmdInfo.name, metadataCmdInfo.properties as ImmutablePropertyBag )
                setAggShieldRule(memberBuilder, cubeWorkspace.metadata, metadataCmdInfo.properties)
                newMembers.add(memberBuilder)
            }else{
                //members集合
                for (item in metadataCmdInfo.items) {
                    if( item is MemberMetadataItem)
                    {
                        val memberBuilder =  createMemberBuilder(item.name,item.properties as ImmutablePropertyBag )
                        //calculated member need build calcExpression
                        if( item.factors.isNotEmpty()){
                            // Non-empty factors make this a calculated member; its
                            // AggLambdaBuilder gets one factor builder per item factor, in the
                            // same order.
                            val aggLambda = AggLambdaBuilder()

                            item.factors.forEach {
                                aggLambda.factors.add(AggFactorMetadataItemBuilder.from(it))
                            }
                            memberBuilder.calcExpression = aggLambda
                        }
                        //add aggShieldRule
                        setAggShieldRule(memberBuilder, cubeWorkspace.metadata, item.properties)
                        newMembers.add(memberBuilder)
                    }else{
                        // Any item that is not a MemberMetadataItem aborts the whole command
                        // before the event is raised or anything is saved.
                        throw  Res.getRuntimeException(Res.MemberMetadataCommandException_1, item::class.java)
                    }
                }
            }

            //raise event before we do anything
            cubeWorkspace.metadataStorage.invokeEvent(CreateMemberEvent(dimBuilder, newMembers.toTypedArray(), listCount))

            // Saved only after the event handlers have run on the builder.
            it.save()
        }
    }

    /**
     * Only storageType is read from the properties here; the aggregation shield rule is set
     * separately by setAggShieldRule.
     */
    private fun createMemberBuilder(name:String, properties:ImmutablePropertyBag ):MemberBuilder
    {
        val memberBuilder = MemberBuilder(name)

        //here we need use storageType as memberStorageType
        memberBuilder.storageType = MemberStorageTypes.codeToStorageType(properties["storageType"])

        return memberBuilder
    }

    /**
     * An empty value sets nothing. Otherwise the name must exist in cube.aggRules or an exception
     * is thrown. A value that resolves to AggShieldRule.All is accepted but not stored, so the
     * builder keeps its current rule.
     */
    private fun setAggShieldRule(builder:MemberBuilder, cube:Cube, properties:PropertyBag) {
        //add aggShieldRule
        val aggShieldRule = properties[AggShieldRuleKey]
        if( aggShieldRule.length>0)
        {
            var aggRule = cube.aggRules.tryGet(aggShieldRule)
            if( aggRule!=null) {
                if(aggRule!= AggShieldRule.All) {
                    builder.aggShieldRule = aggRule.name
                }
            }else
            {
                throw Res.getRuntimeException(Res.MemberMetadataCommandException_8, aggShieldRule)
            }
        }
    }

    private fun alterMember(dimensionName: String)
    {
        cubeWorkspace.metadataStorage.createWriterContext().use{
            var builder = it.cubeBuilder
            var dimBuilder = builder.dimensions[dimensionName]

            // Each Triple holds the member builder, only the properties that differ, and the
            // factors result; null there means the factors are not being changed.
            val changedMembers = ArrayList<Triple<MemberBuilder, ImmutablePropertyBag, List<AggFactorMetadataItem>?>>()
            if( metadataCmdInfo.items.isEmpty()){
                //member本身
                val memberBuilder = dimBuilder.members[metadataCmdInfo.name]
                val changedProperties = checkProperties( metadataCmdInfo.properties, memberBuilder, cubeWorkspace, true)
                if( changedProperties.isNotEmpty()) {
                    changedMembers.add(Triple(memberBuilder, ImmutablePropertyBag(changedProperties), null))
                }
            }else{
                //members集合
                dimBuilder.members.buildNameIndexes()
                for (item in metadataCmdInfo.items) {
                    if( item is MemberMetadataItem)
                    {
                        val memberBuilder = dimBuilder.members[item.name]
                        val changedProperties = checkProperties( item.properties, memberBuilder, cubeWorkspace, false)
                        // An item is kept when a property differs or it carries a factors result,
                        // even if no property changed.
                        if( changedProperties.isNotEmpty() || item.getFactorsResult()!=null) {
                            changedMembers.add( Triple(memberBuilder, ImmutablePropertyBag(changedProperties), item.getFactorsResult()))
                        }
                    }else{
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_1, item::class.java)
                    }
                }
            }

            // When nothing differs, no event is raised and nothing is saved, so an alter that
            // repeats current values writes nothing.
            if( changedMembers.size>0) {
                //raise event before we do anything
                cubeWorkspace.metadataStorage.invokeEvent(AlterMemberEvent(dimBuilder, changedMembers))

                it.save()
            }
        }
    }

    /**
     * Returns only the keys whose values differ from the builder. Any key other than storageType,
     * aggShieldRule or newName throws a not-supported exception, and so does newName when renaming
     * is not allowed.
     */
    private fun checkProperties(properties: PropertyBag, memberBuilder: MemberBuilder, cubeWorkspace: CubeWorkspace, isSupportAlterName:Boolean ):HashMap<String,String>
    {
        var changedProperties = HashMap<String,String>()
        for( property in properties) {
            val name = property.key
            val value = property.value
            when (name) {
                "storageType" -> {
                    val storageType = MemberStorageTypes.codeToStorageType(value)
                    if( memberBuilder.storageType != storageType) {
                        changedProperties[name] = value
                    }
                }
                AggShieldRuleKey -> {
                    // The rule name is checked for existence before it is compared, so an unknown
                    // name throws even if it equals the stored value.
                    if (!cubeWorkspace.metadata.aggRules.contains(value)) {
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_8, value)
                    }
                    if( value != memberBuilder.aggShieldRule) {
                        changedProperties[name] = value
                    }
                }
                AlterNewName->{
                    if( isSupportAlterName){
                        if( value!= memberBuilder.name) {
                            changedProperties[name] = value
                        }
                    }else{
                        throw Res.getNotSupportedException(Res.MemberMetadataCommandException_9)
                    }
                }
                else -> {
                    throw Res.getNotSupportedException(Res.memberMetadataCommandException_6, name)
                }
            }
        }
        return changedProperties
    }

    private fun dropMember(dimensionName: String) {
        val cube = cubeWorkspace.metadata
        val cubeName = cube.name
        val dimension = cube.dimensions[dimensionName]

        // A BitSet indexed by member position removes duplicates: items A, B, A give dropMembers
        // [A, B].
        val dropMemberBitSets = BitSet(dimension.members.count)
        // A single named member needs no duplicate check.
        val dropMembers:Array<Member> = if(metadataCmdInfo.items.isEmpty()) {
            arrayOf(dimension.members[metadataCmdInfo.name])
        }else {
            val dropMembersTmp = ArrayList<Member>()
            for (item in metadataCmdInfo.items) {
                if (item is MemberMetadataItem) {
                    val dropMember = dimension.members[item.name]
                    // duplicated members are only dropped once
                    if (!dropMemberBitSets[dropMember.position]) {
                        dropMemberBitSets[dropMember.position] = true
                        // The if-expression yields the member or null, and let adds only non-null
                        // results.
                        dropMember
                    } else {
                        null
                    }?.let {
                        dropMembersTmp.add(it)
                    }
                } else {
                    throw Res.getRuntimeException(Res.MemberMetadataCommandException_1, item::class.java)
                }
            }
            dropMembersTmp.toTypedArray()
        }
        // Path of the cube under the workspace root, handed to DropMemberEvent.
        val metadataFile = Paths.get(olapWorkspace.rootPath, cubeName).toString()

        // The drop fails before any event is raised if a dropped member appears in a valid filter
        // on the same dimension.
        for (i in cube.validFilterCollection) {
            for (member in dropMembers) {
                if(member.dimension.name == i.dimension.name && i.members.contains( member))
                {
                    throw Res.getRuntimeException(Res.MemberMetadataCommandException_11,cubeName,dimensionName,member.name)
                }
            }
        }
        // On a partition dimension the event is raised with the true flag. The members are then
        // removed from metadata, the workspace is refreshed, and the directories the event reports
        // are deleted.
        if( cube.enabledPartition && cube.partition.partitionDimensions.contains(dimension)) {
            //分区维度的时候，直接删除cube数据
            val dropMemberEvent = DropMemberEvent(metadataFile, dimension, true, dropMembers, metadataCmdInfo.allowDropMemberWhenRowReferenced || metadataCmdInfo.allowDropMemberWithNullData)

            cubeWorkspace.metadataStorage.invokeEvent(dropMemberEvent)
            // hasReference is read after the handlers run; when it is set, the allow flags and, if
            // needed, the non-null data check decide whether to go on.
            if(dropMemberEvent.hasReference) {
                checkMemberReference(dimension, dropMembers)
            }

            dropMemberFromMetadata(dimensionName, dropMembers)
            olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)

            dropMemberEvent.deleteDirs?.let{
                it.forEach {
                    // require throws if a directory cannot be fully deleted, which happens after
                    // the metadata has already been updated.
                    require(it.deleteRecursively())
                }
            }
        }else
        {
            // For other dimensions, referenced members lead to a workspace rebuild that excludes
            // their names instead of a direct metadata removal.
            val dropMemberEvent = DropMemberEvent(metadataFile, dimension, false, dropMembers, metadataCmdInfo.allowDropMemberWhenRowReferenced || metadataCmdInfo.allowDropMemberWithNullData)
            cubeWorkspace.metadataStorage.invokeEvent(dropMemberEvent)
            if(dropMemberEvent.hasReference) {
                checkMemberReference(dimension, dropMembers)

                val excludeMemberNames = dropMembers.map{ it.name}.toHashSet()
                val reBuilder = DropMemberCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, dimension, excludeMemberNames)
                // use closes the rebuilder once rebuild returns or throws.
                reBuilder.use {
                    reBuilder.rebuild()
                }
            }else
            {
                dropMemberFromMetadata(dimensionName, dropMembers)
                olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
            }
        }
    }

    private fun checkMemberReference(dimension: Dimension, dropMembers:Array<Member>) {
        // At least one allow flag must be set; otherwise referenced members cannot be dropped and
        // require throws.
        require (metadataCmdInfo.allowDropMemberWhenRowReferenced || metadataCmdInfo.allowDropMemberWithNullData)
        //如果指定的了allowDropMemberWhenRowReferenced，则直接删除跟这些成员相关的明细，不需要不要再判断成员是否有关联数据。
        if(!metadataCmdInfo.allowDropMemberWhenRowReferenced && metadataCmdInfo.allowDropMemberWithNullData)
        {
            //检查要删除的成员是否有非空上的明细数据
            //先查询要删除的成员是否有明细引用，没有引用的再进行删除，不会进行删除明细。如果有明细引用，则不能删除。
            val nonNullDataMessage = getTenOfNotNullDataOfDropMembers(cubeWorkspace, dimension, dropMembers)
            if(nonNullDataMessage.length > 0) {
               throw Res.getRuntimeException(Res.MemberMetadataCommandException_10, dimension.name, dropMembers.joinToString{ it.name}, nonNullDataMessage)
            }
        }
    }

    /**
     * Queries every dimension and measure, filtered to the dropped members, and collects up to ten
     * rows that have at least one non-null measure. Each row becomes "\n[" plus its member names
     * joined by commas plus "]". The result is a header of dimension names in the same form
     * followed by the sorted rows, or an empty string when no such row exists.
     */
    private fun getTenOfNotNullDataOfDropMembers(cubeWorkspace:CubeWorkspace, dimension:Dimension, dropMembers:Array<Member>):String {
        val cube = cubeWorkspace.metadata
        val dimensions = cube.dimensions
        val measures = cube.measures
        val builder = QueryBuilder(cubeWorkspace.metadata)
        //filter dimension
        builder.addFilter( dimension, dropMembers)
        //添加selectField，这里select所有的维度和度量
        dimensions.forEach {
            builder.addSelectField( it.name)
        }
        measures.forEach {
            builder.addSelectField( it.name)
        }

        val query = builder.query
        val messages = ArrayList<String>()
        cubeWorkspace.createQuerySession(query, false).use { querySession->
            querySession.createReader().use{
                val selectFields = it.selectFields
                // Fields are arranged by dimension and measure index, so row text follows the
                // order of cube.dimensions.
                val dimensionFields  = Array(dimensions.count){  selectFields[ dimensions[it].name] as IDimensionSelectField }
                val measureFields  = Array(measures.count){  selectFields[ measures[it].name] as IMeasureSelectField }

                var rowsMessage = 0
                // rowsMessage counts only rows that were added, so rows whose measures are all
                // null do not use up the limit of ten.
                while (rowsMessage<10 && it.next()) {
                    for(measureIndex in measureFields.indices) {
                        val measureField = measureFields[measureIndex]
                        val value = measureField.current
                        if (value != null) {
                            messages.add(
                                dimensionFields.joinToString (",","\n[","]") {
                                    sField ->
                                    "${sField.dimension.members[ sField.current].name}"
                                }
                            )
                            // break stops after the first non-null measure, so each row is added
                            // at most once.
                            rowsMessage++
                            break
                        }
                    }
                }
            }
        }

        var allMessage = ""
        if(messages.isNotEmpty()) {
            allMessage = dimensions.joinToString (",","\n[","]") {
                dimension->
                "${dimension.name}"
            }
            // Plain string sorting, so the order of the rows does not depend on the order in which
            // the reader returned them.
            messages.sort()
            allMessage += messages.joinToString("","","")
        }
        return allMessage
    }


    //从内存和metadata的文件中删除成员
    private fun dropMemberFromMetadata(dimName:String, dropMembers: Array<Member>)
    {
        // Works on the builder inside a new writer context: it removes the members by name, clears
        // a default member that was dropped, strips matching factors and saves.
        cubeWorkspace.metadataStorage.createWriterContext().use {
            val builder = it.cubeBuilder
            val dimension = builder.dimensions[dimName]

            // The Array constructor is used only to loop over dropMembers; the resulting array is
            // not kept.
            Array(dropMembers.size) { members->
                dimension.members.remove(dropMembers[members].name)
            }
            val dropMembersSet = dropMembers.map { it.name }.toHashSet()
            // If the default member is being dropped, the default is set to an empty string.
            if (dimension.defaultMemberName.length > 0 && dropMembersSet.contains(dimension.defaultMemberName))
            {
                dimension.defaultMemberName = ""
            }

            //如果度量属性的表达式中此成员，将其删除
            deleteFactorInExp(dimension, dropMembersSet)

            it.save()
        }
    }
}
