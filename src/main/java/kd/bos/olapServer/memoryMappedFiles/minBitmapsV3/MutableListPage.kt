/*
 * Manages a file-backed buffer as 32 KB pages whose used/free state and page count live in
 * ListPageMetadata. allot hands out a contiguous run of pages, reusing free pages first and
 * otherwise appending. resize extends a run in place when the pages after it are free or it ends
 * at the last page; otherwise it moves the run to a new place and frees the old pages. Appending
 * grows the buffer through metadata.resize in coarse steps, and getBuffer returns a slice over a
 * run.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MutableListPage(private val metadata: ListPageMetadata) : ICloneable<MutableListPage>, IDataContainer{

    companion object {
        private const val PageByteSize = 32 * 1024L
        private const val KB_256 = PageByteSize * 8
        private const val MB_1 = PageByteSize * 32
        private const val MB_4 = PageByteSize * 128
        private const val MB_16 = PageByteSize * 512
    }
    //<editor-fold desc="Buffer">
    private var _buffer: IByteBuffer = metadata.contentBuffer

    /** 当前文件容量  */
    private var _capacity : Long = -1

    /**
     * Capacity is read from the buffer once and cached; -1 means not read yet, and resizeCapacity
     * refreshes it.
     */
    private fun getCapacity(): Long {

        if (_capacity < 0) {
            _capacity = _buffer.capacity
        }

        return _capacity
    }
    //</editor-fold>

    /**
     * 核心算法：分页分配
     */
    fun allot(count : Int = 1) : Range?{
        // count must be 1 to 65535; tryGetContinuousFreePage returns a negative value when no run
        // of count free pages exists.
        if (count < 1 || count >= (1 shl 16)) {
            throw IllegalArgumentException("allot($count)")
        }
        val tryRes = metadata.tryGetContinuousFreePage(count)

        // 在有足够的空闲页
        if (tryRes >= 0) {
            metadata.setUsingPage(tryRes, count)
            return Range(tryRes, count)
        } else {
            // 没有足够的空闲页
            return addPage(count)
        }
    }

    /**
     * 核心算法：文件自增长。
     */
    fun resize(pageRange : Range, addCount: Int = 1) : Range?
    {
        val currentPageCount = pageRange.count

        val newPageCount = currentPageCount + addCount

        // 1.[pageRange.index + currentPageCount] 页是空闲的。
        val reUsingPageIndex = pageRange.index + currentPageCount

        // 分页不够了
        if (reUsingPageIndex >= metadata.count) {
            // 则添加新页
            if (addPage(addCount) != null) {
                // When the run ends at the last page, the appended pages follow it directly, so
                // the start index is kept.
                return Range(pageRange.index, newPageCount)
            }
        }
        // Otherwise the addCount pages right after the run must be free to grow in place.
        if (metadata.isFreePage(reUsingPageIndex, addCount)) {
            // 已经分配足够的连续空白页。
            metadata.setUsingPage(reUsingPageIndex, addCount)
            return Range(pageRange.index, newPageCount)
        }

        // 2. 已经用完。需要重新分配一个位置。
        val newPageRange = allot(newPageCount) ?: return null
        require(newPageRange.count >= newPageCount)

        // 3. 复制旧数据到新交换区
        copyPage(pageRange, newPageRange.index)

        // 4. 释放旧数据。
        metadata.setFreePage(pageRange.index, currentPageCount)

        // A moved run starts at another page, so callers must re-map their slice and store the new
        // index; pages 3-4 growing by one while page 5 is used become a new three-page run.
        return  newPageRange
    }

    // 仅仅在空闲页不足的情形下被调用
    private fun addPage(count: Int) : Range? {
        // count may be 1 to 65536.
        if (count < 1 || count >= 0x1_0000 + 1) {
            throw IllegalArgumentException("addPage($count)}")
        }

        val pageIndex = metadata.count
        val pageRange  = Range(pageIndex, count)

        val newPageCount = pageIndex + count
        val minSize = newPageCount * PageByteSize

        // With 10 pages in use and count 1, 11 * 32768 = 360,448 bytes are needed; past
        // 0x7fff_ffff, null is returned and nothing changes.
        if (minSize > getCapacity()) {
            if (minSize > 0x7fff_ffff) {
                // 超过 Int.MAX_VALUE : 2_147_483_647
                // 交换区空间不足
                return null
            }

            // (1). 重置交换区大小。
            resizeCapacity(minSize)
        }

        // (2). 增加页数量
        metadata.count = newPageCount

        return pageRange
    }

    // 在文件内复制页数据
    private fun copyPage(pageRange: Range, targetPageIndex:Int){
        val sourcePageIndex = pageRange.index
        val sourcePageCount = pageRange.count

        val pageCount = metadata.count

        // Only the end of the target run is checked against the page count.
        if (targetPageIndex + sourcePageCount < 1 || targetPageIndex + sourcePageCount > pageCount) {
            throw IllegalArgumentException("copyPage($pageRange, $targetPageIndex)")
        }

        val targetPos = targetPageIndex * PageByteSize
        val ptrCount = sourcePageCount * PageByteSize

        // Copies within the same buffer; byte offsets are page index * 32 KB.
        _buffer.copy(targetPos, _buffer, sourcePageIndex * PageByteSize, ptrCount)
    }

    private fun resizeCapacity(minSize: Long){
        var newBytesSize = getCapacity()

        if (newBytesSize < minSize) {
            var newBlock = 1L
            // Growth steps are 256 KB, 1 MB, 4 MB and 16 MB, then the next multiple of 16 MB above
            // minSize; 20 MB and exactly 16 MB both become 32 MB.
            if (minSize < KB_256) {
                newBlock = KB_256
            } else if (minSize < MB_1) {
                newBlock = MB_1
            } else if (minSize < MB_4) {
                newBlock = MB_4
            } else if (minSize < MB_16) {
                newBlock = MB_16
            } else {
                newBlock = (minSize / (MB_16) + 1) * (MB_16)
            }

            // 不超过 Int.MAX_VALUE : 2_147_483_647
            newBytesSize = if (newBlock > Int.MAX_VALUE) Int.MAX_VALUE.toLong() else newBlock

            // metadata.resize returns a new buffer object; slices taken earlier by getBuffer were
            // cut from the previous one.
            _buffer = metadata.resize(newBytesSize)
            _capacity = _buffer.capacity
        }
    }

    fun getBuffer(pageRange: Range): IByteBuffer{
        val pageIndex = pageRange.index
        val count = pageRange.count

        val pageCount = metadata.count

        // The run's end must be at least 1 and no later than the page count.
        require (pageIndex + count in 1..pageCount)

        val pos = pageIndex * PageByteSize
        val byteCount = count * PageByteSize

        return _buffer.slice(pos, byteCount)
    }

    /**
     * Marks the run free so allot or resize can reuse it; the buffer does not shrink.
     */
    fun releasePage(pageRange: Range){
        metadata.setFreePage(pageRange.index, pageRange.count)
    }

    override fun clone(): MutableListPage {
        // When the cached capacity equals metadata.contentSize, this same instance is returned;
        // otherwise a new object re-reads the buffer and capacity from the same metadata.
        if (getCapacity() == metadata.contentSize) {
            return this
        }

        return MutableListPage(metadata)
    }

    override fun close() {
        metadata.close()
    }

    override fun force() {
        metadata.force()
    }
}
