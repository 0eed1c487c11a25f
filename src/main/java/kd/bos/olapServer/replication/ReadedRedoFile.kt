/*
 * Iterates a slave's redo pages, reading each at its LSN-derived position and advancing the shared
 * nextReadPage until it reaches nextWritePage.
 */
package kd.bos.olapServer.replication

import java.nio.file.StandardOpenOption

class ReadedRedoFile(path: String, private val slaveLSNContext: SlaveLSNContext) :
    RedoFile(slaveLSNContext.nextReadPage, path, arrayOf(StandardOpenOption.READ)), Iterator<ReadedRedoPage> {

    /**
     * Reused, so each next call overwrites the page returned before.
     */
    private val redoPage = ReadedRedoPage()

    override fun hasNext(): Boolean = slaveLSNContext.nextReadPage < slaveLSNContext.nextWritePage

    override fun next(): ReadedRedoPage {
        val currentPage = slaveLSNContext.nextReadPage
        if (currentPage == nextFileLsn) {
            super.switchFile()
        }
        redoPage.buffer.clear()
        val result = fd.read(redoPage.buffer, LSNUtil.getPageStartPosition(currentPage))
        redoPage.buffer.flip()
        require(result > 0)
        slaveLSNContext.nextReadPage = LSNUtil.nextPageLSN(currentPage)
        return redoPage
    }
}
