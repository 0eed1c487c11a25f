/*
 * Describes one deployment level: an optional name, an optional array of dependency names, and an
 * ordered command list that addCommand appends to, returning the level for chaining.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 层级信息，元数据各个项按顺序部署
 */
class Level(
        @JsonProperty("name") var name: String? = null) {

    @JsonProperty("dependencies")
    var dependencies: Array<String>? = null

    @JsonProperty("commands")
    val commands: MutableList<CommandInfo> = mutableListOf()

    /**
     * 添加命令
     */
    fun addCommand(commandInfo: CommandInfo): Level {
        commands.add(commandInfo)
        return this
    }
}
