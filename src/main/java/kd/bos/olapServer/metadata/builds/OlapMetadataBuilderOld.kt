/*
 * Reads the old metadata index through Jackson, with the path injected rather than read from JSON;
 * cube entries come only from the setter below, and save always throws, so this format can be read
 * but not written.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonSetter
import kd.bos.olapServer.common.NotSupportedException

open class OlapMetadataBuilderOld @JsonCreator constructor(@JacksonInject("path") private val path: String) : OlapMetadataBuilder(path) {

    override val cubes = mutableListOf<CubeEntry>()

    // the old format lists only cube names; ids are assigned by position, starting at 1
    @JsonSetter("cubes")
    fun setCubesForJson(value: ArrayList<String>) {
        // Example: ["sales", "cost"] appends entries (1, "sales") and (2, "cost") after any
        // entries already in the list.
        value.forEachIndexed { index, item -> cubes.add(CubeEntry(index + 1, item)) }
    }

    override fun save() {
        throw NotSupportedException("OlapMetadataBuilderOld not support save method.")
    }

}
