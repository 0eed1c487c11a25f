/*
 * Abstract base for selectors that keep one boolean list per dimension member, adding to
 * SelectorBase only an extension contract, create and drop hooks, and a path helper. Subclasses
 * supply dataExtension and implement create and drop, and getPath builds the relative path from
 * the dimension name and the member name.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableListBoolean
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

/**
 * The ctx default is evaluated per construction, so a subclass built without a context gets a new
 * SelectorContext rather than a shared one.
 */
abstract class BooleanListSelectorBase(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : SelectorBase(bufferProvider, ctx) {

    /**
     * 数据文件扩展名（不含 ‘.’），子类实现时返回
     */
    abstract val dataExtension: String

    /**
     * 为某层级创建一个存放布尔值列表的文件
     */
    abstract fun create(dim: Dimension, member: Member): IMutableListBoolean

    /**
     * 删除某层级布尔值列表的文件
     */
    abstract fun drop(dimension: Dimension, member: Member)

    /**
     * 生成文件路径: {dimensionName}/{memberName}.{extension}
     */
    protected fun getPath(dimension: Dimension, member: Member, extension: String): String {
        return Paths.get(dimension.name, "${member.name}.$extension").toString()
    }
}
