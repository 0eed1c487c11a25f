/*
 * Builds and parses sequence-log file names of the form prefix_start_end plus suffix, and reads
 * version IDs from log lines shaped id#content, including finding the last ID in a file by
 * scanning it backwards.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.File
import java.io.RandomAccessFile
import kd.bos.olapServer.tools.Res

class SeqLogSetting(val rootPath: String, val prefix: String) {

    companion object {
        const val LOG_PREFIX = "commands"
        const val LOG_SUFFIX = ".log"
        const val LOG_ZIP_SUFFIX = ".logz"

        fun getFileName(prefix: String, start: Long, end: Long, suffix: String) = prefix + '_' + start + '_' + end + suffix

        /**
         * Takes the text between the '_' after the prefix and the first later '.':
         * "commands_1_100.log" with prefixLength 8 gives "1_100", so (1, 100); any malformed name
         * is rethrown through Res.
         */
        fun getStartAndEnd(name: String, prefixLength: Int): Pair<Long, Long> {
            try {
                val versions = name.substring(prefixLength + 1, name.indexOf('.', prefixLength)).split('_')
                require(versions.size == 2)
                return Pair(versions[0].toLong(), versions[1].toLong())
            } catch (ex: Exception) {
                throw Res.getRuntimeException(Res.seqLogSettingException_1, name)
            }
        }

        //param:文件内一行的内容，格式：要求是，'#'前面是版本ID, '#'后面是整个内容。
        fun parseLogLine(line: String): Pair<Long, String> {
            // For "12#abc" this returns (12, "abc"); without '#' the substring fails and the error
            // is rethrown through Res.
            try {
                val index = line.indexOf('#')
                val id = line.substring(0, index).toLong()
                val cmdStr = line.substring(index + 1)
                return Pair(id, cmdStr)
            } catch (ex: Exception) {
                throw Res.getRuntimeException(Res.seqLogSettingException_2, line)
            }
        }

        /**
         * Never throws: only the first 20 characters are scanned, room for 19 digits plus '#', and
         * any other shape gives Long.MIN_VALUE.
         */
        internal fun tryParseLogId(line: String): Long {
            for (i in 0 until minOf(line.length, 20)) {
                val c = line[i]
                when {
                    c in '0'..'9' -> continue
                    c == '#' -> return line.substring(0, i).toLongOrNull() ?: Long.MIN_VALUE
                    else -> return Long.MIN_VALUE
                }
            }
            return Long.MIN_VALUE
        }

        fun getLastId(file: File, defId: Long): Long {
            RandomAccessFile(file, "r").use {
                // Scans backwards from four bytes before the end and returns the ID of the first
                // parseable line found after a '\n'; at offset 0 the first line is tried, and
                // files under four bytes return defId.
                var pos = file.length() - 4
                while (pos > 0) {
                    it.seek(pos)
                    if (it.read() == '\n'.code) {
                        parseId(it.readLine())?.apply { return this }
                    }
                    --pos
                }
                if (pos == 0L) {
                    it.seek(pos)
                    parseId(it.readLine())?.apply { return@getLastId this }
                }
            }
            return defId
        }

        private fun parseId(line: String?): Long? {
            line?.run {
                val index = line.indexOf('#')
                if (index != -1) {
                    for (i in 0 until index) {
                        if (line[i] < '0' || line[i] > '9') return null
                    }
                    return line.substring(0, index).toLong()
                }
            }
            return null
        }
    }
}
