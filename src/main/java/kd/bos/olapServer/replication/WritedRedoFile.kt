package kd.bos.olapServer.replication

import java.nio.file.Files
import java.nio.file.StandardOpenOption
import kd.bos.olapServer.common.Paths

/**
 * Writes whole redo pages into the redo files at their place in the file. When a file is full the
 * next one is created, and of the earlier files only the last keepSegments stay (0 keeps all).
 */
class WritedRedoFile(private val redoPath: String, lsnContext: LSNContext, private val keepSegments: Int) :
    RedoFile(lsnContext.nextWritePage, redoPath, arrayOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.READ)) {

    fun writePage(page: RedoPage) {
        val pageLSN = page.pageLSN
        // The duplicate shares the page bytes but has its own position and limit, so the page is
        // untouched. Clearing it writes all bufferSize bytes whatever the used length.
        val data = page.buffer.duplicate()
        data.clear()
        var position = LSNUtil.getPageStartPosition(pageLSN)
        while (data.hasRemaining()) {
            // A positional write may write fewer bytes than remain, so the position moves on by
            // the count written.
            position += fd.write(data, position)
        }
        // The next file is created as soon as this one is full, so the file of the next page to
        // write always exists for readers.
        if (LSNUtil.nextPageLSN(pageLSN) == nextFileLsn) {
            val newFileLSN = nextFileLsn
            switchFile()
            removeOldSegment(newFileLSN)
        }
    }

    private fun removeOldSegment(fileLSN: Long) {
        // Zero or a negative count keeps every file.
        if (keepSegments <= 0) return
        // The file keepSegments + 1 files before the new one is removed, leaving keepSegments
        // earlier files. A negative LSN means there are not that many earlier files yet.
        val oldFileLSN = LSNUtil.prevFileLSN(fileLSN, keepSegments.toLong() + 1)
        if (oldFileLSN < 0) return
        Files.deleteIfExists(Paths.get(redoPath, LSNUtil.getFileName(oldFileLSN)))
    }
}
