package kd.bos.olapServer.replication

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.StandardOpenOption

/**
 * Feeds an asynchronous slave from the redo files: each call sends the next page that the master
 * has already written to disk.
 */
class TransferredRedoFile(startLSN: Long, redoPath: String, private val masterLSNContext: MasterLSNContext) :
    RedoFile(startLSN, redoPath, arrayOf(StandardOpenOption.READ)) {

    /**
     * Transfer starts at the page holding startLSN, so that whole page is sent, including any
     * records before startLSN.
     */
    private var nextPage = LSNUtil.pageLSN(startLSN)
    private val buffer = ByteBuffer.allocate(RedoPage.bufferSize)

    /**
     * Sends one whole page; false when the master has written no page after the last one sent.
     */
    fun transferTo(channel: SocketChannel): Boolean {
        // nextWritePage is the first page the master has not written yet, so only pages below it
        // are read.
        if (nextPage >= masterLSNContext.nextWritePage) return false
        // Reaching the first page of the next file means the current file is used up.
        if (nextPage == nextFileLsn) {
            switchFile()
        }
        buffer.clear()
        var position = LSNUtil.getPageStartPosition(nextPage)
        while (buffer.hasRemaining()) {
            val count = fd.read(buffer, position)
            // A read at end of file returns -1, so a page missing from disk fails here instead of
            // looping forever.
            require(count > 0)
            position += count
        }
        buffer.flip()
        // The channel may take only part of the buffer per call, so writing repeats until the
        // whole page is sent.
        while (buffer.hasRemaining()) {
            channel.write(buffer)
        }
        nextPage = LSNUtil.nextPageLSN(nextPage)
        return true
    }
}
