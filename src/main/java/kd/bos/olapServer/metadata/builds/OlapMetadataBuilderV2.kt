/*
 * Reads the V2 metadata index, where Jackson binds the cubes array directly into the list as full
 * entries; the path is injected, and save always throws, so this format is read-only.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.common.NotSupportedException

open class OlapMetadataBuilderV2 @JsonCreator constructor(@JacksonInject("path") private val path: String) : OlapMetadataBuilder(path) {

    @JsonProperty("cubes")
    override val cubes = mutableListOf<CubeEntry>()

    override fun save() {
        throw NotSupportedException("OlapMetadataBuilderV2 not support save method.")
    }
}
