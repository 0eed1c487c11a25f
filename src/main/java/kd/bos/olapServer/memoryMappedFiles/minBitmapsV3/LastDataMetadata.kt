/*
 * Maps the head of a last-data file and exposes a member count stored as a 4-byte int placed right
 * after the base head fields.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

internal class LastDataMetadata(byteResource: IByteBufferResource, private val headItems: LastDataMetadata.LastDataHeadFieldCollection = LastDataHeadItems) :
		AbstractMetadata(byteResource, headItems) {

	constructor(fileName: String, headItems: LastDataMetadata.LastDataHeadFieldCollection = LastDataHeadItems, isReadonly: Boolean = false) :
			this(ByteBufferResource(fileName, isReadonly), headItems)

	var memberCount: Int
		get() = fileHeadBuffer.getInt(headItems._memberCountField.offset)
		set(memberCount) {
			require(memberCount >= 0)
			fileHeadBuffer.putInt(headItems._memberCountField.offset, memberCount)
		}

	/**
	 * Open so subclasses can append fields: lastField reports the member-count field, so further
	 * add calls land after it.
	 */
	internal open class LastDataHeadFieldCollection @JvmOverloads constructor(fileType: String = "Kingdee Shrek OLAP LastData") : AbstractMetadata.AbstractHeadFieldCollection(fileType) {

		val _memberCountField: FileHeadField

		override val lastField: FileHeadField get() {
			return _memberCountField
		}

		init {
			// super.lastField is the base collection's last field, which places the count directly
			// after it.
			_memberCountField = super.lastField.add(4)
		}
	}

	private companion object {
		/**
		 * Default layout shared by every instance built without a custom collection.
		 */
		val LastDataHeadItems = LastDataMetadata.LastDataHeadFieldCollection()
	}
}
