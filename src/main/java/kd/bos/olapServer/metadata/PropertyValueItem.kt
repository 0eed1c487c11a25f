/*
 * Holds one named string value; component1 and component2 let callers destructure it as (name,
 * value).
 */
package kd.bos.olapServer.metadata

class PropertyValueItem(xId: Int, private val Name: String,
						val value: String) : AbstractMetadata(xId), IMetadataItem {

	override val name: String
		get() = Name

	override fun toString(): String = "$name = $value"

	operator fun component1(): String = name

	operator fun component2(): String = value
}
