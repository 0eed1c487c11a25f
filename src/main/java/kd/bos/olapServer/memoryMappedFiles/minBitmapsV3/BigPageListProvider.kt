/*
 * Keeps a growable list of memory-mapped page files for one dimension. Container 0 is always open,
 * and its metadata stores how many containers exist. Container i sits at slot i-1 of _containers
 * and maps to pages.mv3dat for 0 or pagesN.mv3dat otherwise, under the dimension name as a
 * directory. getOrAddContainer appends new containers, and force writes the in-memory count back
 * to the page-0 metadata before flushing every page, so a reopen sees the added files.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.util.Arrays

import kd.bos.olapServer.collections.IBigListProvider
import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

class BigPageListProvider : IBigListProvider<MutableListPage>, ICloneable<BigPageListProvider>, IDataContainer {
    /**
     * With a count of 1 this returns container 0.
     */
    override val lastContainer: MutableListPage get() {
        return getContainer(_containerCount - 1)
    }

    override fun getOrAddContainer(containerIndex: Int): MutableListPage {
        // Only appending succeeds: copyOf(containerIndex) leaves null slots when containerIndex
        // exceeds containerCount, and requireNoNulls then throws. Example: with 3 containers,
        // index 3 makes a 3-slot array whose slot 2 holds pages3.mv3dat, and the count becomes 4.
        require(containerIndex >= containerCount)
        val listPageMeta = ListPageMetadata(bufferProvider.getOrCreate(getPath(containerIndex), isReadOnly))
        val temp = _containers.copyOf(containerIndex)
        temp[containerIndex - 1] = MutableListPage(listPageMeta)
        _containers = temp.requireNoNulls()
        _containerCount++
        return _containers[containerIndex - 1]
    }

    override val firstContainer: MutableListPage get() {
        return _container0
    }

    private val bufferProvider: IByteBufferProvider
    private val dimensionName: String
    private val isReadOnly: Boolean
    private val _listPageMeta0: ListPageMetadata
    private val _container0: MutableListPage
    private var _containers: Array<MutableListPage>
    private var _containerCount: Int

    constructor(bufferProvider: IByteBufferProvider, dimensionName: String, isReadOnly: Boolean) {
        this.bufferProvider = bufferProvider
        this.dimensionName = dimensionName
        this.isReadOnly = isReadOnly
        _listPageMeta0 = ListPageMetadata(bufferProvider.getOrCreate(getPath(0), isReadOnly))
        _container0 = MutableListPage(_listPageMeta0)
        // A stored count of 1 means only page 0 exists; otherwise pages 1 through count-1 are
        // opened eagerly.
        _containers = if (_listPageMeta0.containerCount == 1) EmptyContainer else Array<MutableListPage>(_listPageMeta0.containerCount - 1) { MutableListPage(ListPageMetadata(bufferProvider.getOrCreate(getPath(it + 1), isReadOnly))) }
        _containerCount = _listPageMeta0.containerCount
    }

    private constructor(cloneSource: BigPageListProvider) {
        // Sizes the copy by the count stored in page-0 metadata; slots past the source's array are
        // opened from file instead of cloned.
        var containerCount = cloneSource._listPageMeta0.containerCount
        var oldContainers = cloneSource._containers

        this.bufferProvider = cloneSource.bufferProvider
        this.dimensionName = cloneSource.dimensionName
        this.isReadOnly = cloneSource.isReadOnly
        _listPageMeta0 = cloneSource._listPageMeta0
        _container0 = cloneSource._container0.clone()
        _containers = if (containerCount == 1) EmptyContainer else Array<MutableListPage>(containerCount - 1) { i -> if (i < oldContainers.size) oldContainers[i].clone() else MutableListPage(ListPageMetadata(bufferProvider.getOrCreate(getPath(i + 1), cloneSource.isReadOnly))) }
        _containerCount = _containers.size + 1
    }

    override fun getContainer(containerIndex: Int): MutableListPage {
        return if (containerIndex == 0) _container0 else _containers[containerIndex - 1]
    }

    override val containerCount: Int get() {
        return _containerCount
    }

    private fun getPath(index: Int): String {
        return if (index == 0) Paths.get(dimensionName, "pages.mv3dat").toString() else Paths.get(dimensionName, "pages" + index + ".mv3dat").toString()
    }

    override fun clone(): BigPageListProvider {
        // Returns this when the current count equals the stored one and every page's clone returns
        // the page itself; otherwise copies the list through the private constructor.
        return if (_listPageMeta0.containerCount == _containerCount && _container0.clone() === _container0 && Arrays.stream(_containers).allMatch { c -> c.clone() === c })
        // 没有修改 无需克隆
            this else BigPageListProvider(this)
    }

    override fun close() {
        _container0.close()
        Arrays.stream(_containers).forEach { c -> c.close() }
    }

    override fun force() {
        // Written first so the stored count includes pages appended since opening.
        _listPageMeta0.containerCount = _containerCount
        _container0.force()
        Arrays.stream(_containers).forEach { c -> c.force() }
    }

    companion object {
        private val EmptyContainer: Array<MutableListPage> = arrayOf()
    }
}
