/*
 * Represents a 7z archive under the root path that bundles several sequence-log files, with its
 * start and end versions parsed from the archive name after the prefix. getEntriesCore opens the
 * archive just long enough to list its entries and wraps each one as a SeqLog7zItemEntry; each
 * item reopens the archive when it is read. create7zFile packs the given log files into
 * "<target>.tmp", renames that file to the target name and returns an entry for it. If any step
 * throws, the temp file is deleted in the finally block.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import kd.bos.olapServer.common.Paths
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile

class SeqLog7zEntry(val filename: String, setting: SeqLogSetting) : SeqLogContainerEntry<SeqLog7zItemEntry>(setting) {
    override val start: Long
    override val end: Long

    init {
        // The name is parsed from the index just after the prefix, which equals the prefix length.
        val versions = SeqLogSetting.getStartAndEnd(filename, setting.prefix.lastIndex + 1)
        start = versions.first
        end = versions.second
    }

    override fun getEntriesCore(): Array<SeqLog7zItemEntry> {
        // use closes the archive once the entry list is built.
        return SevenZFile(Paths.get(setting.rootPath, filename).toFile()).use {
            val result = mutableListOf<SeqLog7zItemEntry>()
            for (entry in it.entries) {
                result.add(SeqLog7zItemEntry(this, entry, setting))
            }
            result
        }.toTypedArray()
    }

    override fun toString() = "[$start,$end]$filename"

    companion object {
        fun create7zFile(source: Array<SeqLogFileEntry>, target: String, setting: SeqLogSetting): SeqLog7zEntry {
            val tmp = Paths.get(setting.rootPath, "$target.tmp").toFile()
            // Holds the temp file until the rename succeeds, so the finally block deletes it on
            // every failure path.
            var needDelete: File? = tmp
            try {
                // Any leftover temp file from an earlier run is removed before writing.
                if (tmp.exists()) {
                    tmp.delete()
                }
                SevenZOutputFile(tmp).use { sevenZOutput ->
                    val byteArrayCache = ByteArray(16384)
                    for (item in source) {
                        val entry = SevenZArchiveEntry()
                        val sourceFile = File(item.path)
                        // Only the bare file name is stored; SeqLog7zItemEntry parses its version
                        // range from this name and finds the entry by it.
                        entry.name = sourceFile.name
                        sevenZOutput.putArchiveEntry(entry)
                        BufferedInputStream(FileInputStream(sourceFile)).use { sourceReader ->
                            var length = sourceReader.read(byteArrayCache)
                            // read returns -1 at end of stream, which ends the copy.
                            while (length >= 0) {
                                sevenZOutput.write(byteArrayCache, 0, length)
                                length = sourceReader.read(byteArrayCache)
                            }
                        }
                        sevenZOutput.closeArchiveEntry()
                    }
                    // finish writes the archive headers before use closes the file.
                    sevenZOutput.finish()
                }
                if (!tmp.renameTo(Paths.get(setting.rootPath, target).toFile())) {
                    throw IllegalArgumentException("$tmp rename to ${Paths.get(setting.rootPath, target)} failed.")
                }
                // Cleared so the finally block keeps the renamed archive.
                needDelete = null
                return SeqLog7zEntry(target, setting)
            } finally {
                needDelete?.delete()
            }
        }
    }
}
