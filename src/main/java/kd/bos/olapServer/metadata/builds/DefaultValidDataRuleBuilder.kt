package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer.dataSources.DefaultValidDataRuleMetadataItem
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.DefaultValidDataRule
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.ValidDataRule
import kd.bos.olapServer.metadata.XValidSetCollection
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XObjectViewList
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.Res

/**
 * A rule made of valid sets: a data row is valid when it matches any of the sets, and it matches a
 * set when each of the set's dimension filters holds its member.
 */
class DefaultValidDataRuleBuilder(x: XObject) : ValidDataRuleBuilder(x) {
    companion object {
        /**
         * Field id 1151 identifies the stored valid sets and must not be reused or renumbered.
         */
        val VALIDSETS_FIELD = XSystemFieldContainer.registerXObjectListField("validSets", 1151)

        /**
         * Builds the rule of a metadata command item; dimensions and members are looked up in the
         * cube by name, and members are kept by their ids.
         */
        fun from(item: DefaultValidDataRuleMetadataItem, cube: Cube, cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): DefaultValidDataRuleBuilder {
            // A rule with no sets would match no row, so it is rejected.
            if (item.validSets.isEmpty())
                throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_1, cubeBuilder.name, cmd)
            val builder = DefaultValidDataRuleBuilder()
            builder.name = item.name
            for (validSet in item.validSets) {
                // A set with no filters would match every row, so it is rejected with the same
                // message.
                if (validSet.filters.isEmpty())
                    throw Res.getRuntimeException(Res.validDataRuleMetadataCommandException_1, cubeBuilder.name, cmd)
                val validSetBuilder = XValidSetBuilder()
                for (filter in validSet.filters) {
                    // The stored name is taken from the cube's dimension rather than from the
                    // command.
                    val dimension = cube.dimensions[filter.name]
                    validSetBuilder.filterItems.add(XDimensionFilterBuilder().apply {
                        this.dimension = dimension.name
                        // Filter values are member names; each is stored as the member's ID.
                        this.members = filter.values.map { dimension.members[it].ID.toString() }.toTypedArray()
                    })
                }
                builder.validSets.add(validSetBuilder)
            }
            return builder
        }
    }

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    /**
     * Copies a built rule under its xId, so the builder keeps the identity of the stored rule.
     */
    @JsonIgnore
    constructor(source: DefaultValidDataRule) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            name = source.name
            source.validSets.forEach { validSets.add(XValidSetBuilder(it)) }
        }
    }

    val validSets: XValidSetBuilderCollection by lazy { XValidSetBuilderCollection(x.getValue(VALIDSETS_FIELD) as XObjectList) }

    override fun build(dimensions: DimensionCollection): ValidDataRule {
        // The built rule keeps this object's id, so it can be copied back under the same xId.
        return DefaultValidDataRule(x.id, name, XValidSetCollection(validSets.map { it.build(dimensions) }.toTypedArray()))
    }

    /**
     * Every dimension and member the rule names must exist in the cube.
     */
    override fun validate(cube: Cube) {
        // Building looks up every dimension and member, so a missing one fails here; the built
        // rule is discarded.
        build(cube.dimensions)
    }

    class XValidSetBuilderCollection(items: XObjectList) : XObjectViewList<XValidSetBuilder>(items, { XValidSetBuilder(it) })
}
