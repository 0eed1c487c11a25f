/*
 * Collects master redo records in a page, merging each into the active page. When a record does
 * not fit, the page is flushed through sync and reset to the next page LSN.
 * masterLSNContext.currentPage tracks the page being filled, and tryMerge returns it so callers
 * know which page holds their record.
 */
package kd.bos.olapServer.replication

import java.io.Closeable
import java.nio.ByteBuffer

class RedoBuffer(private val masterLSNContext: MasterLSNContext, private val sync: (RedoPage) -> Unit) : Closeable {

    private val pages = Array(pageCount) { WritedRedoPage() }

    companion object {
        private const val pageCount = 2
    }

    @Volatile
    private var activeIndex = 0

    init {
        pages[activeIndex].reset(masterLSNContext.currentPage)
    }

    /**
     * 缓冲区切页, 调用者需要加LSN锁
     */
    private fun switchPage() {
        pages[activeIndex].flush(sync)
        val newPageLSN = LSNUtil.nextPageLSN(masterLSNContext.currentPage)
        pages[activeIndex].reset(newPageLSN)
        masterLSNContext.currentPage = newPageLSN
    }

    internal fun tryMerge(src: ByteBuffer): Long {
        // Returns -1 without merging when the latch is held elsewhere.
        if (!pages[activeIndex].tryLatch())
            return -1
        if (!pages[activeIndex].merge(src)) {
            switchPage()
            pages[activeIndex].merge(src)
        }
        val mergePage = masterLSNContext.currentPage
        pages[activeIndex].unlatch()
        return mergePage
    }

    /**
     * 同步点仍为当前页时切页, 使其刷出
     */
    internal fun forceSync(syncPoint: Long) {
        // A different current page means the sync-point page was already switched out. The check
        // repeats under the latch because another thread may switch pages meanwhile.
        if (syncPoint != masterLSNContext.currentPage) {
            ReplicationManager.logger.info { "forceSync,masterLSNContext.currentPage=${masterLSNContext.currentPage}, syncPoint= $syncPoint" }
            return
        }
        while (!pages[activeIndex].tryLatch()) {}
        if (syncPoint == masterLSNContext.currentPage) {
            switchPage()
        }
        pages[activeIndex].unlatch()
    }

    override fun close() {
        if (pages[activeIndex].size > RedoPage.pageHeadSize) {
            switchPage()
        }
    }
}
