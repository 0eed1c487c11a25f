/*
 * Keeps a cube definition as fields of one root XObject and turns it into the runtime Cube. The
 * Cube constructor copies a built cube back into builders, and build() goes the other way. build()
 * orders the dimensions, builds dimensions and measures by index, and resolves the partition
 * against the built dimensions. It then builds the shield rules, attaches each member's rule, and
 * builds the valid-data rules last. The nested collections wrap the XObjectList fields, create
 * item builders from stored objects, and name their owning cube through getParentName.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataSources.DefaultValidDataRuleMetadataItem
import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.dataSources.ValidDataRuleMetadataItem
import kd.bos.olapServer.dataSources.ValidSet
import kd.bos.olapServer.metadata.AggShieldRuleCollection
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.DefaultValidDataRule
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.EmptyCubePartitionMetadata
import kd.bos.olapServer.metadata.MeasureCollection
import kd.bos.olapServer.metadata.PartitionMetadata
import kd.bos.olapServer.metadata.PropertyValueCollection
import kd.bos.olapServer.metadata.PropertyValueItem
import kd.bos.olapServer.metadata.ValidDataRuleCollection
import kd.bos.olapServer.metadata.xBuilds.XMember
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

/**
 * Editable definition of one cube, a view over its root XObject "__root__"; Jackson reads and
 * writes it as the legacy cube.json, and build() gives the runtime Cube.
 */
class CubeBuilder(@field:JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {
    companion object {
        const val ROOT_OBJECT_NAME = "__root__"

        /**
         * Field ids 1 to 7 identify the stored cube fields and must not be reused or renumbered.
         */
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 1)
        val DIMENSIONS_FIELD = XSystemFieldContainer.registerXObjectListField("dimensions", 2)
        val MEASURES_FIELD = XSystemFieldContainer.registerXObjectListField("measures", 3)
        val PROPERTIES_FIELD = XSystemFieldContainer.registerXObjectListField("properties", 4)
        val PARTITION_FIELD = XSystemFieldContainer.registerXObjectField("partition", 5)
        val AGGSHIELDRULES_FIELD = XSystemFieldContainer.registerXObjectListField("aggShieldRules", 6)
        val VALIDDATARULES_FIELD = XSystemFieldContainer.registerXObjectListField("validDataRules", 7)
    }

    /**
     * A new builder gets a fresh root object named ROOT_OBJECT_NAME with the placeholder id -1;
     * when such a tree joins a session through addObjectOnCreate, that name makes it a root
     * object.
     */
    @JsonCreator
    constructor() : this(XObject(null, ROOT_OBJECT_NAME, -1))

    /**
     * Copies a built cube under its xId, so the builder keeps the identity of every stored object.
     */
    constructor(source: Cube) : this() {
        XObject.loading(x, source.xId) {
            name = source.name
            source.dimensions.forEach { dimensions.add(DimensionBuilder(it)) }
            source.measures.forEach { measures.add(MeasureBuilder(it)) }
            source.properties.forEach { properties.add(PropertyValueBuilder(it)) }
            partition = PartitionBuilder.from(source.partition)
            // The built-in rules (All, None, Other) have no builder and are left out.
            source.aggRules.forEach { rule -> AggShieldRuleBuilder.from(rule)?.let { aggShieldRules.add(it) } }
            // Valid-data rules for which from returns null are skipped the same way as the
            // built-in shield rules.
            source.validDataRules.forEach { rule -> ValidDataRuleBuilder.from(rule)?.let { validDataRules.add(it) } }
        }
    }

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) = x.setValue(NAME_FIELD, value)

    /**
     * Each collection is created once per builder on first use and wraps the list object held in
     * the field, so later reads of the property go through the same wrapper.
     */
    val dimensions: DimensionBuilderCollection by lazy { DimensionBuilderCollection(x.getValue(DIMENSIONS_FIELD) as XObjectList) }

    val measures: MeasureBuilderCollection by lazy { MeasureBuilderCollection(x.getValue(MEASURES_FIELD) as XObjectList) }

    val properties: PropertyValueBuilderCollection by lazy { PropertyValueBuilderCollection(x.getValue(PROPERTIES_FIELD) as XObjectList) }

    var partition: PartitionBuilder?
        get() = PartitionBuilder.select(x.getValueWithNull(PARTITION_FIELD) as XObject?)
        set(value) = x.setValue(PARTITION_FIELD, PartitionBuilder.select(value))

    val aggShieldRules: AggShieldRuleBuilderCollection by lazy { AggShieldRuleBuilderCollection(x.getValue(AGGSHIELDRULES_FIELD) as XObjectList) }

    val validDataRules: ValidDataRuleBuilderCollection by lazy { ValidDataRuleBuilderCollection(x.getValue(VALIDDATARULES_FIELD) as XObjectList) }

    fun build(): Cube {
        val cubeName = name
        // Partition dimensions come last, in partition order: the per-partition cube keeps the leading ones.
        val partitionNames = (partition as? DimensionPartitionBuilder)?.dimensions.orEmpty()
        // Example: dimensions [Year, Entity, Account, Period] partitioned by [Period, Entity] give
        // [Year, Account, Period, Entity], built with indexes 0 to 3; without a dimension
        // partition the stored order is kept.
        val ordered = dimensions.filter { it.name !in partitionNames } + partitionNames.map { dimensions[it] }
        val dimensionCollection = DimensionCollection(Array<Dimension>(dimensions.size) { ordered[it].build(it) }, cubeName)
        // Measures keep their stored order, and each is built with its position as index.
        val measureCollection = MeasureCollection(Array(measures.size) { measures[it].build(it) }, cubeName)
        // Each property takes the id of its stored object as the id of the runtime item.
        val propertyCollection = PropertyValueCollection(properties.map { PropertyValueItem(it.x.id, it.name, it.value) })
        // No partition gives EmptyCubePartitionMetadata; a dimension partition looks up its
        // dimensions in the built collection by name, in partition order; any other partition kind
        // throws NotSupportedException.
        val partitionMetadata = when (val partitionBuilder = partition) {
            null -> EmptyCubePartitionMetadata
            is DimensionPartitionBuilder -> PartitionMetadata.create(partitionBuilder.x.id,
                    partitionBuilder.dimensions.map { dimensionCollection[it] }.toTypedArray())
            else -> throw NotSupportedException()
        }
        // Shield rules are built against the built dimensions before the member loop below hands
        // them to each member.
        val aggRules = AggShieldRuleCollection(aggShieldRules.map { it.build(dimensionCollection) }.toTypedArray(), cubeName)
        // Rules are attached only after every dimension and member expression is built, since a
        // rule may look at members of other dimensions.
        dimensions.forEach { dimBuilder ->
            val members = dimensionCollection[dimBuilder.name].members
            // Builder members and built members are matched by index j, so the built dimension
            // must keep its builder's member order, and each built member must be an XMember for
            // the cast to hold.
            dimBuilder.members.forEachIndexed { j, memberBuilder ->
                memberBuilder.buildAggShieldRule(members[j] as XMember, aggRules, dimensionCollection)
            }
        }
        val validRules = ValidDataRuleCollection(validDataRules.map { it.build(dimensionCollection) }.toTypedArray(), cubeName)
        // The root object's id becomes the cube's id, tying the built cube to its stored
        // definition.
        return Cube(x.id, cubeName, dimensionCollection, measureCollection, propertyCollection, partitionMetadata, aggRules, validRules)
    }

    override fun toString(): String = "$name:dimensions[${dimensions.size}],measures[${measures.size}]"

    class DimensionBuilderCollection internal constructor(items: XObjectList)
        : MetadataBuilderCollection<DimensionBuilder>(items, { DimensionBuilder(it) }) {
        // The list's owner is the cube's root object, so its name field gives the cube's name.
        override fun getParentName() = "Cube[${items.owner.getValue(NAME_FIELD) as String}]"
    }

    class MeasureBuilderCollection internal constructor(items: XObjectList)
        : MetadataBuilderCollection<MeasureBuilder>(items, { MeasureBuilder(it) }) {
        override fun getParentName() = "Cube[${items.owner.getValue(NAME_FIELD) as String}]"
    }

    class PropertyValueBuilderCollection internal constructor(items: XObjectList)
        : MetadataBuilderCollection<PropertyValueBuilder>(items, { PropertyValueBuilder(it) }) {
        /**
         * Changes the value of the property with this name, or adds the property when it is absent.
         */
        operator fun set(name: String, value: String) {
            // Example: with properties [a=1], set("a", "2") changes the existing item to a=2,
            // while set("b", "3") appends a new PropertyValueBuilder b=3.
            val item = tryGet(name)
            if (item == null) add(PropertyValueBuilder(name, value)) else item.value = value
        }
    }

    /**
     * Each stored rule object is wrapped through AggShieldRuleBuilder.select, which picks the
     * builder for its kind.
     */
    class AggShieldRuleBuilderCollection internal constructor(items: XObjectList)
        : MetadataBuilderCollection<AggShieldRuleBuilder>(items, { AggShieldRuleBuilder.select(it) })

    class ValidDataRuleBuilderCollection internal constructor(items: XObjectList)
        : MetadataBuilderCollection<ValidDataRuleBuilder>(items, { ValidDataRuleBuilder.select(it) }) {
        /**
         * The rules in the form of the metadata command items, with members named as in the cube.
         */
        fun toJsonCollection(cube: Cube): List<ValidDataRuleMetadataItem> = map { builder ->
            val rule = builder.build(cube.dimensions) as DefaultValidDataRule
            // Each rule is built against the cube's dimensions and cast to DefaultValidDataRule,
            // so only rules of that kind convert here.
            DefaultValidDataRuleMetadataItem(rule.name).apply {
                rule.validSets.forEach { validSet ->
                    validSets.add(ValidSet().apply {
                        // Each filter item becomes a DimensionFilterItem of the dimension name and
                        // its member names, while the builder stores member ids; this reverses
                        // DefaultValidDataRuleBuilder.from.
                        validSet.filterItems.forEach { filters.add(DimensionFilterItem(it.dimension.name, it.members.map { m -> m.name })) }
                    })
                }
            }
        }
    }
}
