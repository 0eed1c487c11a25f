/*
 * Holds a cube's id, name and optional string properties as read from JSON, and exposes the
 * properties only through a read-only ImmutablePropertyBag.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.metadata.IMetadataItem

class CubeEntry @JsonCreator constructor(
    @JsonProperty("id") val id: Int,
    @JsonProperty("name") private val Name: String,
    @JsonSetter("properties") properties: HashMap<String, String>? = null) : IMetadataItem {

    @JsonProperty("properties")
    private var _properties: HashMap<String, String>? = if (properties?.isEmpty() != false) null else properties
    @get:JsonIgnore
    val properties = ImmutablePropertyBag(if(_properties != null) _properties!! else HashMap<String, String>().also { _properties = it })

    override val name: String get() = Name
}
