/*
 * Describes a data file whose header stores the total data length as a 4-byte signed integer
 * placed after the base header fields. count reads and writes that field directly in the mapped
 * header buffer.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * 存储数据，文件头保存总数量。
 * 变更版本号在每次保存变更时自动增加。
 */
internal class MainDataMetadata(byteResource: IByteBufferResource, private val headItems: MainDataHeadFieldCollection = MainDataHeadItems) : AbstractMetadata(byteResource, headItems)
{
    constructor(fileName: String, headItems: MainDataHeadFieldCollection = MainDataHeadItems, isReadonly: Boolean = false)
            : this(ByteBufferResource(fileName, isReadonly), headItems)

    private companion object
    {
        private val MainDataHeadItems = MainDataHeadFieldCollection()
    }

    /**
     * Overriding lastField lets a subclass add header fields after the count.
     */
    open class MainDataHeadFieldCollection(fileType: String = "Kingdee Shrek OLAP MainData") : AbstractHeadFieldCollection(fileType)
    {
        val _countField = super.lastField.add(4)
        override val lastField: FileHeadField get() = _countField
    }

    /**
     * Widened to Long on read. The setter rejects negatives and anything above Integer.MAX_VALUE
     * because the field holds only an Int.
     */
    var count: Long
        get() = fileHeadBuffer.getInt(headItems._countField.offset).toLong()
        set(value)
        {
            require(value >= 0)
            require(value <= Integer.MAX_VALUE)
            fileHeadBuffer.putInt(headItems._countField.offset, value.toInt())
        }
}
