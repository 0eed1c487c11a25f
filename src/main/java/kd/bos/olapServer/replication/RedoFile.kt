/*
 * Base class for a redo log segment file opened as a FileChannel, with roll-over to the next
 * segment. The constructor resolves the segment file for the starting LSN under the given
 * directory. It throws if that directory is missing, and it records the next segment's LSN.
 * switchFile closes the current channel, opens that next segment with the same open options, and
 * advances the LSN again.
 */
package kd.bos.olapServer.replication

import java.io.Closeable
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.OpenOption
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.tools.Res

abstract class RedoFile(private val initFileLSN: Long, private val path: String, private val fileOptions: Array<out OpenOption>) : Closeable {

    protected var nextFileLsn: Long = 0
    protected var fd: FileChannel

    init {
        nextFileLsn = LSNUtil.nextFileLSN(initFileLSN)
        val fileLSN = LSNUtil.fileLSN(initFileLSN)
        val filepath = Paths.get(path, LSNUtil.getFileName(fileLSN))
        if (!filepath.parent.toFile().exists()) {
            throw Res.getRuntimeException(Res.redoFileException_1, filepath.toString())
        }
        fd = FileChannel.open(filepath, *fileOptions)
    }

    protected fun switchFile() {
        fd.close()
        // The old channel is already closed when this check throws.
        if (nextFileLsn == 0L) {
            throw Res.getRuntimeException(Res.redoFileException_2)
        }

        val nextFilepath = Paths.get(path, LSNUtil.getFileName(nextFileLsn))
        fd = FileChannel.open(nextFilepath, *fileOptions)
        nextFileLsn = LSNUtil.nextFileLSN(nextFileLsn)
    }

    @Throws(IOException::class)
    fun size(): Long {
        return fd.size()
    }

    override fun close() {
        fd.close()
    }

    companion object {
        /**
         * Segment length in bytes: 16 * 1024 * 1024 = 16,777,216.
         */
        const val fileSize = 16 * 1024 * 1024
    }
}
