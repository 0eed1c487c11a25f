/*
 * Carries one nested select command, serialized under "queryCommand".
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

class ExportCommandInfo(
    @JsonProperty("queryCommand") val queryCommand: SelectCommandInfo
) : CommandInfo()
