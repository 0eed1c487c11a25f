/*
 * Represents one log file stored inside a 7z archive, with its version range parsed from the entry
 * name. read opens the parent archive and steps through the entries until the names match, which
 * leaves the SevenZFile positioned at that entry's data. It then wraps the archive as an
 * InputStream for SeqLogFileReader, so closing the reader closes the archive.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.InputStream
import kd.bos.olapServer.common.Paths
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile

class SeqLog7zItemEntry(private val parent: SeqLog7zEntry, private val entry: SevenZArchiveEntry, setting: SeqLogSetting) : SeqLogEntry(setting) {
    override val start: Long
    override val end: Long

    init {
        val versions = SeqLogSetting.getStartAndEnd(entry.name, setting.prefix.lastIndex + 1)
        start = versions.first
        end = versions.second
    }

    override fun read(version: Long): ISeqLogReader {
        // Versions after end are not in this file.
        if (version > end) throw IllegalArgumentException("This file should not be read.")
        val reader = SevenZFile(Paths.get(setting.rootPath, parent.filename).toFile())
        var haveFlg = false
        while (true) {
            // nextEntry returns null after the last entry.
            val entry = reader.nextEntry ?: break
            if (this@SeqLog7zItemEntry.entry.name == entry.name) {
                haveFlg = true
                break
            }
        }
        if (!haveFlg) {
            // Closed here because no reader will take ownership of the archive.
            reader.close()
            throw IllegalArgumentException("can find ${this@SeqLog7zItemEntry.entry.name} in ${Paths.get(setting.rootPath, parent.filename)}")
        }
        return SeqLogFileReader(SevenZInputStream(reader)).apply {
            // A version at or before start reads from the beginning; for start 100 and version
            // 150, the reader skips to 150.
            if (version > start) {
                skip(version)
            }
        }
    }

    private class SevenZInputStream(private val file: SevenZFile) : InputStream() {
        /**
         * Both reads return bytes of the current entry only.
         */
        override fun read(): Int = file.read()
        override fun read(b: ByteArray, off: Int, len: Int): Int = file.read(b, off, len)
        override fun close() {
            file.close()
        }
    }
}
