/*
 * Describes one measure and is immutable after construction, which checks the name, requires a
 * non-empty data format and only allows list measures that permit null.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.tools.StringValidator

class Measure : AbstractMetadata, IMetadataItem, IAliasedItem {
	override val name: String
	override val aliases: Collection<String>
	/**
	 * Gives Java callers a getter named getIsList instead of the default isList.
	 */
	@get:JvmName("getIsList")
	val isList: Boolean
	internal val position: Int

	val allowNull: Boolean
	val dataType: OlapDataTypes
	val dataFormat: String

	constructor(xId: Int, name: String, aliases: Collection<String>, position: Int, allowNull: Boolean,
		dataType: OlapDataTypes, isList: Boolean, dataFormat: String) : super(xId) {
		StringValidator.validate(name)
		require(dataFormat.length > 0)
		// For example, isList = true with allowNull = false fails this require.
		require(!isList || allowNull) // 数组类型一定是可以为空的
		this.name = name
		this.aliases = aliases
		this.position = position
		this.allowNull = allowNull
		this.dataType = dataType
		this.isList = isList
		this.dataFormat = dataFormat
	}

	override fun toString(): String {
		return "Measure[" + position + "]:" + name + " (DataType=" + dataType + ",IsList=" + isList +
		  ",AllowNull=" + allowNull + ')'
	}
}
