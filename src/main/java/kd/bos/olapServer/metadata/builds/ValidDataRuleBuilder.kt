/*
 * Base for named rule builders that keep their state in an XObject, with a type field that names
 * the concrete builder. The two select overloads convert between a builder and its stored object.
 * The builder-to-object direction writes the type that the object-to-builder direction later
 * reads, so an object must be stamped before it can be read back. from turns a live rule into a
 * builder, and subclasses supply build and validate.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.DefaultValidDataRule
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.ValidDataRule
import kd.bos.olapServer.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(value = [
    JsonSubTypes.Type(value = DefaultValidDataRuleBuilder::class, name = "validRule.v1")
])
abstract class ValidDataRuleBuilder(
        @JsonIgnore override val x: XObject
): IXObjectView, INamedBuilder {
    override var name
        get() = x.getValue(NAME_FIELD) as String
        set(value) = x.setValue(NAME_FIELD, value)

    companion object {
        val NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("name", 1051)
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 1052)

        private fun getType(x: XObject): String {
            return x.getValue(TYPE_FIELD) as String
        }

        private fun setType(x: XObject, value: String) {
            x.setValue(TYPE_FIELD, value)
        }

        /**
         * Maps a stored object back to its builder by its type name.
         */
        fun select(xObj: XObject): ValidDataRuleBuilder {
            return when (getType(xObj)) {
                "validRule.v1" -> DefaultValidDataRuleBuilder(xObj)
                else -> throw NotSupportedException()
            }
        }

        fun select(builder: ValidDataRuleBuilder): XObject {
            if (builder is DefaultValidDataRuleBuilder) {
                setType(builder.x, "validRule.v1")
                return builder.x
            }
            throw NotSupportedException()
        }

        // A DefaultValidDataRule becomes a builder. For any other rule, a negative xId gives null,
        // so xId -1 returns null while xId 5 throws.
        fun from(source: ValidDataRule): ValidDataRuleBuilder? {
            return when(source) {
                is DefaultValidDataRule -> DefaultValidDataRuleBuilder(source)
                else -> if (source.xId < 0) null else throw NotSupportedException()
            }
        }
    }

    /**
     * Subclasses turn their stored state into a rule using the given dimensions; validate checks
     * the builder against a cube.
     */
    abstract fun build(dimensions: DimensionCollection): ValidDataRule
    abstract fun validate(cube: Cube)
}
