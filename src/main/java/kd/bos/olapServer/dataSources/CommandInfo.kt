/*
 * Defines the polymorphic root of all commands exchanged with the OLAP server. Jackson writes and
 * reads a "type" property, and its value (for example "save.v3" or "select.v1") picks the concrete
 * subclass when JSON is read back. Serializable lets commands also pass through Java
 * serialization.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.io.Serializable
import kd.bos.olapServer.tools.JsonHelper

/**
 * 命令基类
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = SelectCommandInfoV1::class, name = "select.v1"),
    JsonSubTypes.Type(value = SelectCommandInfo::class, name = "select.v3"),
    JsonSubTypes.Type(value = DistinctSelectCommandInfo::class, name = "distinctSelect.v1"),

    JsonSubTypes.Type(value = SaveCommandInfoV1::class, name = "save.v1"),
    JsonSubTypes.Type(value = SaveCommandInfoV2::class, name = "save.v2"),
    JsonSubTypes.Type(value = SaveCommandInfo::class, name = "save.v3"),
    JsonSubTypes.Type(value = MetadataCommandInfo::class, name = "updateMetadata.v1"),
    JsonSubTypes.Type(value = ComputingCommandInfo::class, name = "computing.v1"),
    JsonSubTypes.Type(value = BackupCommandInfo::class, name = "backup.v1"),
    JsonSubTypes.Type(value = RecoveryCommandInfo::class, name = "recovery.v1"),
    JsonSubTypes.Type(value = FunctionCommandInfo::class, name = "function.v1"),
    JsonSubTypes.Type(value = ExportCommandInfo::class, name = "export.v1"),
    JsonSubTypes.Type(value = ImportCommandInfo::class, name = "import.v1"),
    JsonSubTypes.Type(value = BatchCommandInfo::class, name = "batch.v1")
)
/**
 * A new subclass must be registered above under a unique type name, or JSON carrying that name
 * cannot be deserialized.
 */
abstract class CommandInfo : Serializable {

    /**
     * Renders the command as JSON, including its type tag. If Jackson throws, it falls back to
     * Object.toString, so a serialization failure does not escape toString.
     */
    override fun toString(): String {
        return try {
            JsonHelper.mapper.writeValueAsString(this)
        } catch (ex: Exception) {
            super.toString()
        }
    }
}
