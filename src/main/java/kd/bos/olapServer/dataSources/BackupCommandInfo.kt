/*
 * A command carrying a BackupFile target, built by Jackson from the JSON property "target".
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.backup.BackupFile

class BackupCommandInfo @JsonCreator constructor(
    @JsonProperty("target") var target: BackupFile
) : CommandInfo() {
}
