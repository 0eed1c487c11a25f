/*
 * Applies create, alter, drop and repair commands that edit the list of aggregation factors in one
 * member's calculation expression inside a cube's metadata. execute splits the owner name into
 * cube, dimension and member, opens a writer context, dispatches on the action, saves, then asks
 * the OLAP workspace to refresh that cube. The companion helpers are shared: checkAggMetadataItem
 * validates each incoming item and turns it into a builder, createOrRepairExpression appends
 * validated items while rejecting duplicate ids or names, and checkMutualReferAndFixFactorName
 * rejects reference cycles and rewrites factor names. Create and repair go through all three
 * helpers, while alter and drop edit the existing factor list in place.
 */
package kd.bos.olapServer.metadata

import java.util.Stack

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataSources.AggFactorMetadataItem
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.MetadataItem
import kd.bos.olapServer.metadata.builds.AggFactorMetadataItemBuilder
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

/**
 * 实现对度量命令的修改
 */
class AggFactorMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {
    companion object {
        /**
         * Entry point of a depth-first walk that starts at the member named left, with an empty
         * path set and an empty path stack; it throws if any chain of factor references comes back
         * to a member already on the current path.
         */
        fun checkMutualRefer(dimensionBuilder: DimensionBuilder, left: String) {
            val memberNameStack = Stack<MemberBuilder>()
            checkMutualRefer(HashSet(), memberNameStack, dimensionBuilder, dimensionBuilder.members.get(left), left)
        }

        private fun checkMutualRefer(
            names: HashSet<String>,
            stack: Stack<MemberBuilder>,
            dimensionBuilder: DimensionBuilder,
            member: MemberBuilder, left: String
        ) {
            // The member is pushed before the check, so the path in the exception message ends
            // with the member that closed the cycle.
            stack.push(member)
            //检查相互引用状态
            val memberName = member.name.uppercase()
            // names holds the upper-cased names of members on the current path only, because each
            // is removed on the way back, so add fails exactly when a member reappears on its own
            // path; for A referring to B and B back to A, the walk sees A, B, then A again and
            // throws with the path A>B>A, while two branches that reach the same member separately
            // do not throw.
            if (names.add(memberName)) {
                //如果集合中元素个数大于4096则，可以简单判定有误
                if (names.size <= 4096) {
                    val exp = member.calcExpression
                    if (exp is AggLambdaBuilder) {
                        exp.factors.forEach {
                            // Each factor name is resolved in the same dimension and walked in
                            // turn.
                            val searchMember = dimensionBuilder.members.get(it.name)
                            checkMutualRefer(names, stack, dimensionBuilder, searchMember, left)
                        }
                    }
                    // Backtracking: the member leaves both the path set and the stack before
                    // returning to its caller.
                    names.remove(memberName)
                    stack.pop()
                    return
                }
            }
            //产生异常或存在已经使用，表示循环引用
            throw Res.getNotSupportedException(
                Res.aggFactorMetadataCommandException_4,
                dimensionBuilder.name,
                stack.joinToString(">") { it.name },
                left
            )
        }

        //校验AggLambdaBuilder依赖关系
        fun checkMutualReferAndFixFactorName(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder) {
            // A member without a calculation expression needs neither the cycle check nor the name
            // rewrite.
            val calcExpression = memberBuilder.calcExpression ?: return
            //构建名字索引，用于检测是否形成循环引用
            dimBuilder.members.buildNameIndexes()
            // The cycle check runs before any factor is renamed, so a failure leaves the factor
            // names as the command gave them.
            checkMutualRefer(dimBuilder, memberBuilder.name)
            //检测是聚合表达式定义
            if (calcExpression is AggLambdaBuilder) {
                // Each factor name is replaced by the name of the member the lookup returns, so
                // the stored factor carries the member's own name rather than the text from the
                // command.
                for (factor in calcExpression.factors) {
                    //修正度量元素的名字
                    factor.name = dimBuilder.members.get(factor.name).name
                }
            }
        }

        /**
         * 创建度量成员的聚合元素定义
         */
        fun checkAggMetadataItem(
            dimensionBuilder: DimensionBuilder,
            memberBuilder: MemberBuilder,
            metadataItem: MetadataItem
        ): AggFactorMetadataItemBuilder {
            // Only AggFactorMetadataItem is accepted; any other item type is rejected with its
            // class in the message.
            if (metadataItem !is AggFactorMetadataItem) {
                throw Res.getNotSupportedException(
                    Res.aggFactorMetadataCommandException_2, metadataItem.javaClass
                )
            }
            //校验度量成员与度量元素的关系
            if (memberBuilder.storageType != MemberStorageTypes.Stored &&
                !metadataItem.getAggOperator().isDynamicCalcSupportedType()
            ) {
                // A member whose storage type is not Stored only accepts operators for which
                // isDynamicCalcSupportedType returns true.
                throw Res.getNotSupportedException(
                    Res.aggFactorMetadataCommandException_3, metadataItem.getAggOperator()
                )
            }
            //校验成员存在
            if (!dimensionBuilder.members.contains(metadataItem.name)) {
                // The factor must name an existing member of the same dimension.
                throw Res.getRuntimeException(
                    Res.expressionParserException_2,
                    dimensionBuilder.name,
                    metadataItem.name
                )
            }
            // The id may be null here; callers use that to choose between matching by id and
            // matching by name.
            return AggFactorMetadataItemBuilder().apply {
                this.id = metadataItem.id
                this.name = metadataItem.name
                this.aggOperator = metadataItem.getAggOperator()
            }
        }

        /**
         * 将新的聚合元素加入表达式，并设置到成员上
         */
        fun createOrRepairExpression(
            baseAggLambdaBuilder: AggLambdaBuilder,
            dimBuilder: DimensionBuilder,
            memberBuilder: MemberBuilder,
            newAggFactorItems: List<MetadataItem>
        ) {
            //加载已有的名字集合+id，验证过程中使用
            val factorIdSet = HashSet<String>()
            // Both sets are seeded from the factors already in the expression: ids as given, names
            // upper-cased.
            val factorNameSet = HashSet<String>()
            baseAggLambdaBuilder.factors.forEach {
                it.id?.run {
                    factorIdSet.add(this)
                }
                factorNameSet.add(it.name.uppercase())
            }
            //校验加入的每个聚合成员的合理性
            newAggFactorItems.forEach {
                // Every item is validated first, so a type, operator or missing-member error stops
                // before any duplicate check for that item.
                val metadataItem = checkAggMetadataItem(dimBuilder, memberBuilder, it)
                // An item with an id is checked only against ids and its name is not recorded,
                // while an item without an id is checked by upper-cased name; an existing factor
                // Qty and an incoming QTY without id collide, and two items with the same name but
                // different ids both pass.
                if (metadataItem.id != null) {
                    if (!factorIdSet.add(metadataItem.id!!)) {
                        throw Res.getNotSupportedException(
                            Res.aggFactorMetadataCommandException_5,
                            it,
                            memberBuilder.name
                        )
                    }
                } else {
                    //根据name属性的设置，维护字典
                    if (!factorNameSet.add(it.name.uppercase())) {
                        throw Res.getNotSupportedException(
                            Res.aggFactorMetadataCommandException_5,
                            it,
                            memberBuilder.name
                        )
                    }
                }
                // Factors are appended in command order; once all are added, an empty list clears
                // the member's expression instead of keeping an empty lambda.
                baseAggLambdaBuilder.factors.add(metadataItem)
            }
            //设置自定义指标表达式
            if (baseAggLambdaBuilder.factors.size == 0) memberBuilder.calcExpression = null
            else memberBuilder.calcExpression = baseAggLambdaBuilder
        }
    }

    /**
     * Always returns null; its work is the metadata change and the cache refresh.
     */
    fun execute(): CellSet? {
        // Any metadata type other than AggFactor makes require throw IllegalArgumentException.
        require(metadataCmdInfo.metadataType == MetadataTypes.AggFactor)
        val metadata = cubeWorkspace.metadata
        //解析修改指标
        val list = StringValidator.validateOwnerUniqueName(
            metadata,
            metadataCmdInfo.ownerUniqueName,
            MetadataTypes.AggFactor
        )
        // The validated owner name is read by position as cube, dimension and member.
        val cubeName = list[0]
        val dimensionName = list[1]
        val memberName = list[2]
        //构建器生成上下文
        cubeWorkspace.metadataStorage.createWriterContext().use { context ->
            val cubeBuilder = context.cubeBuilder
            //针对类型构造操作
            when (metadataCmdInfo.action) {
                // Unlisted actions fall to the empty else branch and still reach save and the
                // refresh.
                CommandTypes.create -> {
                    createAggFactor(cubeBuilder, dimensionName, memberName)
                }
                CommandTypes.alter -> {
                    alterAggFactor(cubeBuilder, dimensionName, memberName)
                }
                CommandTypes.drop -> {
                    dropAggFactor(cubeBuilder, dimensionName, memberName)
                }
                CommandTypes.repair -> {
                    repairAggFactor(cubeBuilder, dimensionName, memberName)
                }
                else -> {
                }
            }
            // save runs only if the chosen action returned normally; an exception leaves the use
            // block before save, and use closes the context in both cases.
            context.save()
        }
        //刷新olapWorkspace缓存
        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
        // The refresh above always reports alter for the cube, whatever action ran.
        return null
    }

    /**
     * 创建聚合表达式
     */
    private fun createAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val dimBuilder = cubeBuilder.dimensions.get(dimensionName)
        val memberBuilder = dimBuilder.members.get(memberName)
        // An existing aggregate expression is reused, so new factors are appended after the
        // current ones; a non-aggregate expression is rejected, and a missing one starts a new
        // builder.
        val baseAggLambdaBuilder: AggLambdaBuilder =
            memberBuilder.calcExpression?.run {
                if (this !is AggLambdaBuilder)
                    throw Res.getNotSupportedException(Res.aggFactorMetadataCommandException_1)
                this
            } ?: AggLambdaBuilder()
        //进行继续创建新的factor
        createOrRepairExpression(baseAggLambdaBuilder, dimBuilder, memberBuilder, metadataCmdInfo.items)
        //构建归一化映射关系，维护依赖关系
        checkMutualReferAndFixFactorName(dimBuilder, memberBuilder)
    }

    /**
     * 修改聚合表达式
     */
    private fun alterAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        val dimBuilder = cubeBuilder.dimensions.get(dimensionName)
        val memberBuilder = dimBuilder.members.get(memberName)
        val calcExpression = memberBuilder.calcExpression
        // Alter requires the member to already hold an aggregate expression.
        if (calcExpression == null || calcExpression !is AggLambdaBuilder) {
            throw Res.getNotSupportedException(Res.aggFactorMetadataCommandException_1)
        }
        // If two factors share an id, the later index overwrites the earlier one; names map to
        // lists because several factors can share a name when they carry different ids.
        val existFactorIdMap = HashMap<String, Int>()
        val existFactorNameMap = HashMap<String, MutableList<Int>>()
        //建立id和名字到元素位置的映射
        calcExpression.factors.forEachIndexed { index, it ->
            it.id?.run {
                existFactorIdMap[this] = index
            }
            val factorNameList = existFactorNameMap.get(it.name.uppercase())
            if (factorNameList == null) existFactorNameMap.put(it.name.uppercase(), mutableListOf(index))
            else factorNameList.add(index)
        }
        //alter不更新表达式，仅更新已有元素的aggOperator，同一元素不能重复设置
        val alterFlg = BooleanArray(calcExpression.factors.size)
        // alterFlg marks positions already changed by this command; an item by name Qty followed
        // by an item whose id points to that same Qty factor makes the second one throw.
        metadataCmdInfo.items.forEach {
            val metadataItem = checkAggMetadataItem(dimBuilder, memberBuilder, it)
            // Items are still validated by checkAggMetadataItem, so the storage-type and operator
            // rule applies to alter as well.
            if (metadataItem.id != null) {
                //基于id更新的元素
                val findIdx =
                    existFactorIdMap[metadataItem.id] ?: throw Res.getNotSupportedException(
                        Res.aggFactorMetadataCommandException_6,
                        it
                    )
                if (alterFlg[findIdx]) {
                    throw Res.getRuntimeException(
                        Res.aggFactorMetadataCommandException_7,
                        metadataCmdInfo,
                        it
                    )
                } else {
                    // The name comparison ignores case, so qty matches a factor named Qty.
                    if (!calcExpression.factors[findIdx].name.equals(it.name, true)) {
                        //id对应的元素名字必须一致
                        throw Res.getNotSupportedException(
                            Res.aggFactorMetadataCommandException_8,
                            metadataItem.id,
                            calcExpression.factors[findIdx].name
                        )
                    }
                    //基于id仅更新aggOperator属性
                    calcExpression.factors[findIdx].aggOperator = metadataItem.aggOperator
                    alterFlg[findIdx] = true
                }
            } else {
                //基于name更新的元素
                val findIdx =
                    existFactorNameMap[it.name.uppercase()]
                        ?: throw Res.getNotSupportedException(
                            Res.aggFactorMetadataCommandException_6,
                            it
                        )
                // A name match updates every factor with that upper-cased name, including factors
                // that carry an id; with factors Qty(id a) and Qty(no id), one item Qty without id
                // changes both.
                findIdx.forEach { index ->
                    if (alterFlg[index]) {
                        throw Res.getRuntimeException(
                            Res.aggFactorMetadataCommandException_7,
                            metadataCmdInfo,
                            it
                        )
                    } else {
                        //基于name仅更新aggOperator属性
                        calcExpression.factors[index].aggOperator = metadataItem.aggOperator
                        alterFlg[index] = true
                    }
                }
            }
        }
    }

    /**
     * 删除
     */
    private fun dropAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        // Drop requires the member to already hold an aggregate expression and checks every item
        // before removing anything.
        val members = cubeBuilder.dimensions.get(dimensionName).members
        val memberBuilder = members.get(memberName)
        val calcExpression = memberBuilder.calcExpression
        if (calcExpression == null || calcExpression !is AggLambdaBuilder) {
            throw Res.getNotSupportedException(Res.aggFactorMetadataCommandException_1)
        }
        val existFactorIdMap = HashMap<String, Int>()
        val existFactorNameSet = HashSet<String>()
        //建立id到元素位置的映射及名字集合
        calcExpression.factors.forEachIndexed { index, it ->
            if (it.id != null) {
                existFactorIdMap.put(it.id!!, index)
            }
            existFactorNameSet.add(it.name.uppercase())
        }
        //先检测是否可能抛出异常
        val dropFactorIdSet = HashSet<String>()
        val dropFactorNameSet = HashSet<String>()
        //空指标列表，不处理
        metadataCmdInfo.items.forEach { metadataItem ->
            if (metadataItem !is AggFactorMetadataItem) {
                throw Res.getNotSupportedException(
                    Res.aggFactorMetadataCommandException_2, metadataItem.javaClass
                )
            }
            // With an id, the factor must exist under that id and its name must match ignoring
            // case.
            if (metadataItem.id != null) {
                //基于id删除的元素
                val findIdx =
                    existFactorIdMap[metadataItem.id] ?: throw Res.getNotSupportedException(
                        Res.aggFactorMetadataCommandException_6,
                        metadataItem
                    )
                if (!calcExpression.factors[findIdx].name.equals(metadataItem.name, true)) {
                    //id对应的元素名字必须一致
                    throw Res.getNotSupportedException(
                        Res.aggFactorMetadataCommandException_8,
                        metadataItem.id,
                        calcExpression.factors[findIdx].name
                    )
                }
                dropFactorIdSet.add(metadataItem.id!!)
            } else {
                // Without an id, the name must belong to a member of the dimension and also to one
                // of the current factors.
                if (!members.contains(metadataItem.name)) {
                    throw Res.getRuntimeException(
                        Res.expressionParserException_2,
                        dimensionName,
                        metadataItem.name
                    )
                }
                if (!existFactorNameSet.contains(metadataItem.name.uppercase())) {
                    throw Res.getNotSupportedException(
                        Res.aggFactorMetadataCommandException_6,
                        metadataItem
                    )
                }
                //基于name删除的元素
                dropFactorNameSet.add(metadataItem.name.uppercase())
            }
        }
        // Removal runs only after every item passed, so one bad item leaves the list unchanged; a
        // factor goes if its id or its upper-cased name was requested, so a drop by name removes
        // all factors with that name.
        calcExpression.factors.removeIf {
            var removeIf = it.id?.run {
                dropFactorIdSet.contains(this)
            } ?: false
            //移除要删除的节点
            removeIf || dropFactorNameSet.contains(it.name.uppercase())
        }
        //元素全部删除后清空表达式
        if (calcExpression.factors.size == 0) {
            // Removing the last factor clears the expression, matching the empty case in
            // createOrRepairExpression.
            memberBuilder.calcExpression = null
        }
    }

    /**
     * 修复
     */
    private fun repairAggFactor(cubeBuilder: CubeBuilder, dimensionName: String, memberName: String) {
        // Repair starts from a new empty builder, so the command's items replace all existing
        // factors and duplicates are checked only among those items; an empty item list leaves the
        // member with no expression.
        val dimBuilder = cubeBuilder.dimensions.get(dimensionName)
        val memberBuilder = dimBuilder.members.get(memberName)
        //进行继续创建新的factor
        createOrRepairExpression(AggLambdaBuilder(), dimBuilder, memberBuilder, metadataCmdInfo.items)
        //构建归一化映射关系
        checkMutualReferAndFixFactorName(dimBuilder, memberBuilder)
    }
}
