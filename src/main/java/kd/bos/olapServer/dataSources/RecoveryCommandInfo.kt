/*
 * Builds a command from the JSON fields cubeName and source, which name a cube and the backup file
 * to restore it from.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.backup.BackupFile

/**
 * 恢复Cube命令对象
 * @param cubeName CubeName
 */
class RecoveryCommandInfo @JsonCreator constructor(
        @JsonProperty("cubeName") val cubeName: String,
        @JsonProperty("source") var source: BackupFile) : CommandInfo() {
    /**
     * Prints the cube name followed by the backup file's own string form.
     */
    override fun toString(): String {
        return "cubeName:$cubeName, $source"
    }
}
