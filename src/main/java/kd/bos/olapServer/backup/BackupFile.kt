package kd.bos.olapServer.backup

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * 备份文件位置基类: the "type" property picks the subclass on read (target of a backup command,
 * source of a recovery command).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = DirectFile::class, name = "direct.v1"),
    JsonSubTypes.Type(value = SMBBackupFile::class, name = "smb.v1")
)
/**
 * Open and without members: each subclass adds its own fields, and its type name must match its
 * JsonSubTypes entry.
 */
open class BackupFile
