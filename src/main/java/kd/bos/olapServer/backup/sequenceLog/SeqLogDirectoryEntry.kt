/*
 * Lists the files in the setting's root directory and turns each name that starts with the prefix
 * into a child entry. Names ending in zipSuffix become SeqLog7zEntry, other names ending in
 * fileSuffix become SeqLogFileEntry, and all other names are ignored.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.File

/**
 * Contains the zipped and plain sequence log files of the root directory.
 *
 */
class SeqLogDirectoryEntry(setting: SeqLogSetting,
                           private val fileSuffix: String,
                           private val zipSuffix: String) : SeqLogContainerEntry<SeqLogEntry>(setting) {

    override fun getEntriesCore(): Array<SeqLogEntry> {
        val result: MutableList<SeqLogEntry> = ArrayList()
        val files = File(setting.rootPath).listFiles()
        // listFiles returns null when the path is not a readable directory, which leaves the
        // result empty.
        if (files != null) {
            for (file in files) {
                val name = file.name
                if (name.startsWith(setting.prefix)) {
                    // The zip suffix is tested first, so a name matching both suffixes becomes a
                    // 7z entry.
                    if (name.endsWith(zipSuffix)) {
                        result.add(SeqLog7zEntry(name, setting))
                    } else if (name.endsWith(fileSuffix)) {
                        result.add(SeqLogFileEntry(name, setting))
                    }
                }
            }
        }

        return result.toTypedArray()
    }

}
