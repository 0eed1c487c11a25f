/*
 * Handles the metadata index format that is written back: Jackson fills the cubes list on read,
 * upgrade returns this same object, and save serializes the whole object as JSON to index.json
 * under the injected path.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.JsonHelper

class OlapMetadataBuilderV3 @JsonCreator constructor(@JacksonInject("path") private val path: String) : OlapMetadataBuilder(path) {
    @JsonProperty("cubes")
    override val cubes = mutableListOf<CubeEntry>()
    override fun upgrade(): OlapMetadataBuilder {
        return this
    }

    override fun save() {
        val saveFile = File(Paths.get(path, "index.json").toString())
        // The directory must exist before writeValue creates index.json inside it.
        FileTools.autoMakeDir(path)
        JsonHelper.mapper.writeValue(saveFile, this)
    }
}
