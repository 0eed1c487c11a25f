/*
 * Converts lambda definitions between stored XObjects and typed builder objects. A "type" string
 * serves both as the Jackson polymorphic discriminator and as the tag stored in the XObject. The
 * companion's two select overloads convert in opposite directions, and from wraps a
 * MultiDimensionAggUnit; all three return null for null input. Only the aggLambda kind is
 * recognised.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.Res

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = kd.bos.olapServer.metadata.builds.AggLambdaBuilder::class, name = "aggLambda")
)
abstract class LambdaBuilder(@field:JsonIgnore val x: XObject) {
    companion object {
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 201)

        private fun XObject.getType(): String {
            return this.getValue(TYPE_FIELD) as String
        }

        private fun XObject.setType(value: String) {
            this.setValue(TYPE_FIELD, value)
        }

        fun select(xObj: XObject?): LambdaBuilder? {
            if (xObj == null) {
                return null
            }
            // Any tag other than aggLambda throws, with the current version text passed into the
            // message.
            return when (xObj.getType()) {
                "aggLambda" -> AggLambdaBuilder(xObj)
                else -> throw Res.getNotSupportedException(Res.CommonException_10, Version.currentVersion.toString())
            }
        }

        fun select(builder: LambdaBuilder?): XObject? {
            if (builder == null) {
                return null
            }
            return when (builder) {
                is AggLambdaBuilder -> {
                    // The tag is written onto the builder's own XObject right before it is
                    // returned, so the caller receives that same instance, now tagged.
                    builder.x.setType("aggLambda")
                    builder.x
                }
                else -> throw NotSupportedException()
            }
        }

        fun from(source: MultiDimensionAggUnit?): LambdaBuilder? {
            if (source == null) {
                return null
            }
            return AggLambdaBuilder(source)
        }
    }
}
