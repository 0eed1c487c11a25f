/*
 * Maps one global page index space onto a list of page containers from a BigPageListProvider, each
 * holding up to 65535 pages. Global index = container index × 65535 + local index; for example,
 * 70000 is container 1, page 4465. allot and resize search containers from the last back to the
 * first, and add a container when none has room. getBuffer maps a global range back to its
 * container.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

import kotlin.io.use

class MinMutableVirtualListPage(private val provider: BigPageListProvider) : ICloneable<MinMutableVirtualListPage>, IDataContainer {

    fun allot(): Range {
        val size = provider.containerCount
        for (i in size - 1 downTo 0) {
            val pageRange = provider.getContainer(i).allot()
            if (pageRange != null) {
                return transformRange(i, pageRange)
            }
        }

        val listPages = provider.getOrAddContainer(size)
        val pageRange = listPages.allot()
        if (pageRange != null) {
            return transformRange(size, pageRange)
        }
        throw NotSupportedException()
    }

    /**
     * Grows a range by addCount pages, in place if its container allows it. Otherwise it copies
     * the data into a larger range in another existing container, or else a new one, and releases
     * the old pages. The returned range may start at a different global index.
     */
    fun resize(pageRange: Range, addCount: Int = 1): Range {
        val size = provider.containerCount
        val listIndex = pageRange.index / containerMaxSize
        val pageIndex = pageRange.index % containerMaxSize
        val toPageRange = provider.getContainer(listIndex)
            .resize(Range(pageIndex, pageRange.count), addCount)
        if (toPageRange != null) {
            return transformRange(listIndex, toPageRange)
        }

        return provider.getContainer(listIndex).getBuffer(Range(pageIndex, pageRange.count)).use { fromBuffer ->
            for (i in size - 1 downTo 0) {
                if (i != listIndex) {
                    val toRange = provider.getContainer(i).allot(pageRange.count + addCount)
                    if (toRange != null) {
                        provider.getContainer(i)
                            .getBuffer(toRange)
                            .use { toBuffer -> toBuffer.copy(0, fromBuffer) }
                        // The old pages are released only after their contents have been copied to
                        // the new range.
                        provider.getContainer(listIndex).releasePage(Range(pageIndex, pageRange.count))
                        return transformRange(i, toRange)
                    }
                }
            }

            val listPages = provider.getOrAddContainer(size)
            val toRange = listPages.allot(pageRange.count + addCount) ?: throw NotSupportedException()
            listPages.getBuffer(toRange).use { toBuffer ->
                toBuffer.copy(0, fromBuffer)
            }
            provider.getContainer(listIndex).releasePage(Range(pageIndex, pageRange.count))
            return transformRange(size, toRange)
        }
    }

    fun getBuffer(pageRange: Range): IByteBuffer {
        val listIndex = pageRange.index / containerMaxSize
        val pageIndex = pageRange.index % containerMaxSize
        return provider.getContainer(listIndex).getBuffer(Range(pageIndex, pageRange.count))
    }

    private fun transformRange(listIndex: Int, range: Range) = Range(listIndex * containerMaxSize + range.index, range.count)

    override fun clone(): MinMutableVirtualListPage {
        val providerClone = provider.clone()
        // A provider that clones to itself means nothing changed underneath, so this instance is
        // reused instead of wrapping it again.
        return if (provider === providerClone) this else MinMutableVirtualListPage(providerClone)
    }

    override fun close() {
        provider.close()
    }

    override fun force() {
        provider.force()
    }

    companion object {

        private const val containerMaxSize = 65535
    }
}
