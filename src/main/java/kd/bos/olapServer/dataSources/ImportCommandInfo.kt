/*
 * Carries one nested save command under "saveCommand", created by Jackson through the annotated
 * constructor.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class ImportCommandInfo @JsonCreator constructor(
    @JsonProperty("saveCommand") val saveCommand: SaveCommandInfo
) : CommandInfo()
