/*
 * Opens a dimension's integer column, stored in a dk file, as a dynamic-int list, either read-only
 * or writable, and passes it through the base class's mapReadonly or map. Both methods wrap the
 * file metadata, register the list in a ManagedResourceList and check its row count through the
 * shared SelectorContext. If any step throws, the resources registered so far are closed and the
 * same exception is rethrown.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.memoryMappedFiles.DynamicIntMetadata
import kd.bos.olapServer.memoryMappedFiles.ImmutableListDynamicInt
import kd.bos.olapServer.memoryMappedFiles.MutableListDynamicInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.query.EmptyImmutableListInt

/**
 * 维度键值整数选择器。数据以 dk 为扩展名的文件存放
 */
class DKListIntSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : ListIntSelectorBase(bufferProvider, ctx) {

    override val fileExtension = "dk"

    /**
     * 获取维度的不可变值列表
     */
    override fun getOrCreateImmutableListInt(dimension: Dimension): IImmutableListInt {
        val ctx = ctx
        val resourceList = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(resourceList)
        try {
            //目标文件地址
            val path = getPath(dimension, fileExtension)
            // The read path never creates a file: a dimension with no dk file gets the shared
            // empty list, and no row count check runs for it.
            return if (bufferProvider.exist(path)) {
                // The second argument true opens the file read-only; DecimalSelector passes this
                // same argument under the name isReadonly.
                val metadata = DynamicIntMetadata(bufferProvider.getOrCreate(path, true))
                val list = resources.put(ImmutableListDynamicInt(metadata))
                ctx.checkRowCount(list.count, path)//row count 必须一致
                //BigListInt 转换为可读的 ListInt(CA), 其它不变
                return mapReadonly(dimension, list)
            } else {
                EmptyImmutableListInt.default
            }
        } catch (ex: Exception) {
            // 出错时关闭已打开的资源
            for (res in resourceList) {
                res.close()
            }
            throw ex
        }
    }

    /**
     *为维度创建或返回一个可写的值列表
     */
    override fun getOrCreateMutableListInt(dimension: Dimension): IMutableListInt {
        val ctx = ctx
        val resourceList = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(resourceList)
        try {
            val path = getPath(dimension, fileExtension)
            // Passing false makes getOrCreate open the file writable, creating it when absent, so
            // unlike the read path this one has no empty-list fallback.
            val metadata = DynamicIntMetadata(bufferProvider.getOrCreate(path, false))
            val list = resources.put(MutableListDynamicInt(metadata))
            ctx.checkRowCount(list.count, path)
            return map(dimension, list)//BigListInt 转换为可更改列表, 其它不变
        } catch (ex: Exception) {
            for (res in resourceList) {
                res.close()
            }
            throw ex
        }
    }
}
