/*
 * Converts partition builders to and from their stored XObject form, and creates them from live
 * partition metadata. The type field records which concrete builder an object belongs to. The
 * builder-to-object select writes that type, and the object-to-builder select reads it back, so an
 * object is recognized only after it has been stamped this way. Jackson uses the same type name
 * when it reads polymorphic JSON.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.metadata.EmptyCubePartitionMetadata
import kd.bos.olapServer.metadata.ICubePartitionMetadata
import kd.bos.olapServer.metadata.PartitionMetadata
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer.tools.Res

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(value = [
    JsonSubTypes.Type(value = DimensionPartitionBuilder::class, name = "dimensionPartition.v1")
])
abstract class PartitionBuilder(@JsonIgnore val x: XObject) {
    companion object {
        val TYPE_FIELD = XSystemFieldContainer.registerNotNullStringField("type", 251)

        private fun getType(x: XObject): String {
            return x.getValue(TYPE_FIELD) as String
        }

        private fun setType(x: XObject, value: String) {
            x.setValue(TYPE_FIELD, value)
        }

        /**
         * A null input gives null. Any type other than dimensionPartition.v1 throws, and the
         * message carries the current version.
         */
        fun select(xObj: XObject?): PartitionBuilder? {
            return if (xObj == null) {
                null
            } else if (getType(xObj) == "dimensionPartition.v1") {
                DimensionPartitionBuilder(xObj)
            } else {
                throw Res.getNotSupportedException(Res.CommonException_10, Version.currentVersion.toString())
            }
        }
        fun select(builder: PartitionBuilder?): XObject? {
            if (builder == null) return null
            if (builder is DimensionPartitionBuilder) {
                setType(builder.x, "dimensionPartition.v1")
                return builder.x
            }
            throw NotSupportedException()
        }

        /**
         * An empty partition has no builder and maps to null, so callers must accept a null
         * result.
         */
        fun from(source: ICubePartitionMetadata): PartitionBuilder? {
            return when (source) {
                is EmptyCubePartitionMetadata -> null
                is PartitionMetadata -> DimensionPartitionBuilder(source)
                else -> throw NotSupportedException()
            }
        }
    }
}
