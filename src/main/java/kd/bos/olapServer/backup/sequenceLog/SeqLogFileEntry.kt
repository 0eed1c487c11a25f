/*
 * Represents one plain sequence log file whose id range comes from its name. read opens the file
 * and skips forward to the requested version.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.File
import java.io.FileInputStream
import kd.bos.olapServer.common.Paths

class SeqLogFileEntry(private val filename: String, setting: SeqLogSetting) : SeqLogEntry(setting) {
    override val start: Long
    override val end: Long

    override fun read(version: Long): ISeqLogReader {
        // A version past the last id in this file is refused.
        if (version > end) {
            throw IllegalArgumentException("Should not read " + path + '.')
        }

        val reader = SeqLogFileReader(FileInputStream(path))
        // When the version is at or below start, the whole file is read from its first line.
        if (version > start) {
            reader.skip(version)
        }

        return reader
    }

    init {
        val versions = SeqLogSetting.getStartAndEnd(filename, setting.prefix.length)
        start = versions.first
        // If the name's two values are not increasing, end is taken from getLastId on the file,
        // which is given the name's second value.
        end = if (versions.first < versions.second) versions.second else SeqLogSetting.getLastId(File(path), versions.second)
    }

    override fun toString(): String {
        return "[$start,$end]$filename"
    }

    val path: String
        get() = Paths.get(setting.rootPath, filename).toString()
}
