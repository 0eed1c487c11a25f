/*
 * A command holding an ordered list of Level entries, serialized as "levels" and appended through
 * addLevel.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

class BatchCommandInfo : CommandInfo() {
    @JsonProperty("levels")
    val levels = mutableListOf<Level>()

    /**
     * Appends the level and returns this same instance, so calls can be chained.
     */
    fun addLevel(level: Level): BatchCommandInfo {
        levels.add(level)
        return this
    }
}
