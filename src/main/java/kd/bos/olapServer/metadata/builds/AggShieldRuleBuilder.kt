/*
 * Wraps an XObject record as an editable aggregation-shield rule builder and picks the concrete
 * builder kind from a string tag. The same tag is the Jackson "type" property and the record's
 * TYPE_FIELD value. select(XObject) reads the field to choose a builder, select(builder) writes
 * the matching tag back, and from() turns an already built rule into a builder. Subclasses turn
 * the record into a rule against a dimension collection through build().
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.metadata.AggShieldRule
import kd.bos.olapServer.metadata.BlackList
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.GroupAndMultiRule
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.Res

/**
 * These tag names must match the strings in both select overloads, so adding a builder kind means
 * changing all three places together.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(name = "blackList.v1", value = AggShieldRuleBlackListBuilder::class),
    JsonSubTypes.Type(name = "dataPartition.v1", value = AggShieldRuleDataPartitionBuilder::class)
)
abstract class AggShieldRuleBuilder(@JsonIgnore override val x: XObject) : IXObjectView, INamedBuilder {

    override var name: String
        get() = x.getValue(NAME_FIELD) as String
        set(value) {
            x.setValue(NAME_FIELD, value)
        }

    abstract fun build(dimensions: DimensionCollection): AggShieldRule


    companion object {

        /**
         * Registered once in the companion, so every builder's XObject reads and writes through
         * the same field descriptors.
         */
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 350)
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 351)

        private fun getType(xObj: XObject) = xObj.getValue(TYPE_FIELD) as String
        private fun setType(xObj: XObject, value: String) {
            xObj.setValue(TYPE_FIELD, value)
        }

        /**
         * An unrecognised tag throws a not-supported exception that carries the current version
         * string.
         */
        fun select(xObj: XObject): AggShieldRuleBuilder {
            when (getType(xObj)) {
                "blackList.v1" -> return AggShieldRuleBlackListBuilder(xObj)
                "dataPartition.v1" -> return AggShieldRuleDataPartitionBuilder(xObj)
                else -> throw Res.getNotSupportedException(Res.CommonException_10, Version.currentVersion.toString())
            }
        }

        /**
         * Mutates builder.x by stamping the tag. The subclass constructors call this before
         * setting anything else, so a new record always carries its tag.
         */
        fun select(builder: AggShieldRuleBuilder): XObject {
            when (builder) {
                is AggShieldRuleBlackListBuilder -> setType(builder.x, "blackList.v1")
                is AggShieldRuleDataPartitionBuilder -> setType(builder.x, "dataPartition.v1")
                else -> throw NotSupportedException()
            }
            return builder.x
        }

        /**
         * The type checks run before xId is looked at, so BlackList and GroupAndMultiRule are
         * always converted. Any other rule with a negative xId gives null, and one with a
         * non-negative xId throws.
         */
        fun from(source: AggShieldRule): AggShieldRuleBuilder? {
            return when (source) {
                is BlackList -> AggShieldRuleBlackListBuilder(source)
                is GroupAndMultiRule -> AggShieldRuleDataPartitionBuilder(source)
                else -> when {
                    source.xId < 0 -> null
                    else -> throw NotSupportedException()
                }
            }
        }
    }

}
